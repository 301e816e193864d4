// 应用后端的替身（stand-in for the app's backend）：用户账号，键名同应用的 entity.User。登录名 name 即注册时的手机号。
package stubserver;

public class User extends Rec
{
	public String name;
	@Hidden public String password;
	/** 支付密码（会员余额消费时用） */
	@Hidden public String payPassword;
	public String nickName;
	public String mobile;
	public String email;
	/** 1男 0女 */
	public Integer sex;
	public String address;
}
