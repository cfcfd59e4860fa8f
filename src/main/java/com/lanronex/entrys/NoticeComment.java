/*
 * Declares an empty class with no fields or methods.
 */
package com.lanronex.entrys;

public class NoticeComment {
}
