// 应用后端的替身（stand-in for the app's backend）：会员（某商家的会员卡），键名同应用的 entity.Member。
package stubserver;

public class Member extends Rec
{
	public User user;
	public Long companyId;
	public String realName;
	public Double balance = 0.0;
	public Double score = 0.0;
	public Double totalScore = 0.0;
	/** 会员等级名称 */
	public String level;
}
