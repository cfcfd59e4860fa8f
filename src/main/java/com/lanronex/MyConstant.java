/*
 * Holds the web service endpoint URLs as string constants, each formed from one shared service
 * path followed by a method name. Three of them, AddUserrelation, GetUser and GetUserrelation, end
 * in '?', so a caller appends name=value pairs straight after. The rest end at the method name, so
 * the caller adds '?' or sends the parameters in a request body. Changing the host means editing
 * every constant, since none is built from a shared base string.
 */
package com.lanronex;

/**
 * 定义请求路径常量
 */
public class MyConstant {

	public static final String InsertUser = "http://api.example/LBBService.asmx/InsertUser";

	public static final String UPDATEPWD = "http://api.example/LBBService.asmx/UpdateUserPassword";

	public static final String CheckLogin = "http://api.example/LBBService.asmx/CheckLogin";
	public static final String AddUserrelation = "http://api.example/LBBService.asmx/AddUserrelation?";// 添加好友关系
	/**
	 * AddFriendActivity builds its own URL for this same method with uid, page and num rather than
	 * using this constant.
	 */
	public static final String GetUser = "http://api.example/LBBService.asmx/GetUser?";

	public static final String sendMobile = "http://api.example/LBBService.asmx/sendMobile";
	public static final String GetUserrelation = "http://api.example/LBBService.asmx/GetUserrelation?";
	public static final String DeleteUserrelation = "http://api.example/LBBService.asmx/DeleteUserrelation";
	public static final String InsertOpinion = "http://api.example/LBBService.asmx/InsertOpinion";
	public static final String FileUploadImage = "http://api.example/LBBService.asmx/FileUploadImage";// 上传大图
	public static final String SaveUserImage = "http://api.example/LBBService.asmx/SaveUserImage";
	
	public static final String GetVersion="http://api.example/LBBService.asmx/GetVersion"; //获取客户端版本

	// 教师

	public static final String GetTeacherAllContent = "http://api.example/LBBService.asmx/GetTeacherAllContent";

	public static final String GetClassBabyByTeacher = "http://api.example/LBBService.asmx/GetClassBabyByTeacher";

	public static final String GetBabyCommentInfoByInfoid = "http://api.example/LBBService.asmx/GetBabyCommentInfoByInfoid";

	/**
	 * The constant name differs from the method at the end of the URL,
	 * DeleteBabyCommentInfoByInfoid, so search by the method name when tracing a call to the
	 * service.
	 */
	public static final String DeleteCommnet = "http://api.example/LBBService.asmx/DeleteBabyCommentInfoByInfoid";

	public static final String SaveBabyCommentInfo = "http://api.example/LBBService.asmx/SaveBabyCommentInfo";

	public static final String UploadImage = "http://api.example/LBBService.asmx/UploadImage"; // 上传小图

	public static final String InsertTeacherGrowdiary = "http://api.example/LBBService.asmx/InsertTeacherGrowdiary";

	public static final String GetTeacherByT = "http://api.example/LBBService.asmx/GetTeacherByT";

	/**
	 * Constants from here on use upper-case names while the earlier ones mostly copy the method
	 * name, so the constant name alone does not tell the service method.
	 */
	public static final String GETBBSBYCLASSIDURL = "http://api.example/LBBService.asmx/GetClassBBSByClassid";

	public static final String GETPHOTO = "http://api.example/LBBService.asmx/GetPhotoAlbumByClassID";

	public static final String GETPHOTOBYPHOTOID = "http://api.example/LBBService.asmx/GetClassPhotoByPhotoid";

	public static final String GETJIAOXUEBYID = "http://api.example/LBBService.asmx/GetJiaoxueById";

	public static final String GETCLASSNEWSBYID = "http://api.example/LBBService.asmx/GetNewsById";

	public static final String GETJIAOXUE = "http://api.example/LBBService.asmx/GetJiaoxueByClassid";

	public static final String SaveHuitiestr = "http://api.example/LBBService.asmx/SaveHuitiestr";//向回帖表加 加回复 ，，方法是保存回复
	public static final String GetBBSReplyByParentID = "http://api.example/LBBService.asmx/GetBBSReplyByParentID";//获取回复
	public static final String GetHuitieByid="http://api.example/LBBService.asmx/GetHuitieByid";
	
	
	  public static final  String GetReadNotice = "http://api.example/LBBService.asmx/GetReadNotice"; 
		public static final  String DelPhotoAlbum = "http://api.example/LBBService.asmx/DelPhotoAlbum"; 
	
	
	// 通知接口
	public static final  String GetNoticeBySid = "http://api.example/LBBService.asmx/GetNoticeBySid"; 
	public static final  String GetNoticeByUid = "http://api.example/LBBService.asmx/GetNoticeByUid"; 
	public static final  String GetSlms = "http://api.example/LBBService.asmx/GetSlms"; 
	public static final  String GetSlmsByRid = "http://api.example/LBBService.asmx/GetSlmsByRid"; 
}
