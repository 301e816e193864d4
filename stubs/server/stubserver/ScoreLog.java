// 应用后端的替身（stand-in for the app's backend）：积分变动记录，键名同应用的 ScoreLog（该区的开发者补字段）。
package stubserver;

public class ScoreLog extends Rec
{
	public Long companyId;
}
