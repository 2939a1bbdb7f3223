/*
 * Lists the kinds of login, and valueOf(int) maps stored numbers back to them.
 */
package com.torbedor.iReader.account;

public enum LoginType {
	
     Unkonw, //未知
     Phone, //手机验证码登录
     TorbedorId, //账号登录
     Forget, //忘记密码登录
     AuthCode, //授权登录
     ThirdPlatformWeixin, //第三方微信平台登录
     ThirdPlatformQQ, //第三方平台QQ登录
     ThirdPlatformWeibo,//微博登录
     ChangePwd, //修改密码重登录
     BundPhone, //绑定手机
	 NeedBindPhone,	//需要绑定手机号
	 NeedVerify, //需要传图验证
     ChangePhone; //更换手机

	
	/**
	 * Maps 0 to 12 onto the constants in declaration order, so 4 gives AuthCode. Any other number,
	 * negative or above 12, falls through to Unkonw. It overloads the built-in valueOf(String)
	 * rather than replacing it.
	 */
	public static LoginType valueOf(int index){
		
		LoginType type = Unkonw;
		
		switch (index) {
		case 0:
			type = Unkonw;
			break;
		case 1:
			type = Phone;
			break;
		case 2:
			type = TorbedorId;
			break;
		case 3:
			type = Forget;
			break;
		case 4:
			type = AuthCode;
			break;
		case 5:
			type = ThirdPlatformWeixin;
			break;
		case 6:
			type = ThirdPlatformQQ;
			break;
		case 7:
			type = ThirdPlatformWeibo;
			break;
		case 8:
			type = ChangePwd;
			break;
		case 9:
			type = BundPhone;
			break;
		case 10:
			type = NeedBindPhone;
			break;
		case 11:
			type = NeedVerify;
			break;
		case 12:
			type = ChangePhone;
			break;
		default:
			break;
		}
		
		return type;
	}
}
