// 应用后端的替身（stand-in for the app's backend）：积分规则，键名同应用的 ScoreRule（该区的开发者补字段）。
package stubserver;

public class ScoreRule extends Rec
{
	public Long companyId;
}
