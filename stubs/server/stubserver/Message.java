// 应用后端的替身（stand-in for the app's backend）：发给某用户的通知消息（"最新动态"），键名同应用的 entity.Message。
package stubserver;

public class Message extends Rec
{
	public static final int STATUS_NOT_READ = 0;
	public static final int STATUS_READ = 1;

	public Long userId;
	public String title;
	public String content;
	public Integer status = STATUS_NOT_READ;
}
