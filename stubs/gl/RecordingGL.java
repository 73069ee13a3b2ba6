/*
 * Records every GL10 call so that tests can read back, through last, what the renderer sent.
 */
package gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0, which is not rebuilt here: a GL10 that records each
 * call it gets, by name and arguments, and draws nothing. glGenTextures hands out names from a
 * counter; while the context is lost it leaves them 0, as GL does without a current context.
 */
public final class RecordingGL implements InvocationHandler {

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	public final List<String> names = new ArrayList<String>();
	public final List<Object[]> arguments = new ArrayList<Object[]>();
	public boolean contextLost;
	private int nextTexture = 1;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		this.names.add(method.getName());
		this.arguments.add(args == null ? new Object[0] : args);
		if (method.getName().equals("glGenTextures") && !this.contextLost) {
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures[(Integer) args[2] + i] = this.nextTexture++;
			}
		}
		Class<?> type = method.getReturnType();
		// glGetString gives null here and glGetError always 0, whereas a real GL10 with a current
		// context reports its strings and errors.
		return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	}

	// The arguments of the last call of that name since the record was cleared, or null.
	public Object[] last(String name) {
		int i = this.names.lastIndexOf(name);
		return i < 0 ? null : this.arguments.get(i);
	}

	public void clear() {
		this.names.clear();
		this.arguments.clear();
	}
}
