// 应用后端的替身（stand-in for the app's backend）：处理器抛出它就回复失败信封 {"statusCode":code,"message":...}。
package stubserver;

public class Fail extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public final int code;

	public Fail(String message) {
		this(0, message);
	}

	public Fail(int code, String message) {
		super(message);
		this.code = code;
	}
}
