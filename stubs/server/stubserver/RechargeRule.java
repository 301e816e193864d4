// 应用后端的替身（stand-in for the app's backend）：充值规则，键名同应用的 entity.RechargeRule（该区的开发者补字段）。
package stubserver;

public class RechargeRule extends Rec
{
	public Long companyId;
}
