package com.lanronex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void escapedParagraphsAndLineBreaksLeaveOnlyTheText() {
		assertEquals("早上好明天见", StringUtils.replaceHtmlChart("&lt;p&gt;早上好&lt;/p&gt;&lt;br&gt;明天见"));
	}
}
