// 应用后端的替身（stand-in for the app's backend）：标在只留在服务端、不回给应用的字段上（如密码）。
package stubserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Hidden
{
}
