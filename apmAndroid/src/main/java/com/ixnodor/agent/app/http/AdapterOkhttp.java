package com.ixnodor.agent.app.http;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.InsnList;
import com.ixnodor.agent.deps.asm.tree.MethodInsnNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;
import com.ixnodor.agent.deps.asm.tree.TypeInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;

/**
 * Buffers a class as a tree and redirects several calls to the agent's processors: OkHttp call
 * creation, OkUrlFactory.open, RealCall enqueue and the WebSocket call hooks. The tree is then
 * replayed into cv.
 */
public class AdapterOkhttp extends ClassNode implements Opcodes {

	private ClassVisitor cv;
	private URLClassLoader ucl;
	/**
	 * Each key is method name + owner + descriptor, matched by joining the same three fields of a
	 * call. The values are never read.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();

	private static String OKHTTP_OWNER = "com/squareup/okhttp/OkHttpClient";
	private static String OKHTTP3_OWNER = "okhttp3/OkHttpClient";
	private static String OKHTTP_FACTORY_OWNER = "okhttp3/Call$Factory";

	private static String IXNODOR_OWNER = "com/cloudwise/agent/app/mobile/http/okhttp2/Okhttp2Processor";
	private static String IXNODOR_OWNER3 = "com/cloudwise/agent/app/mobile/http/okhttp3/Okhttp3Processor";

	private static String IXNODOR_DESC = "(Lcom/squareup/okhttp/OkHttpClient;Lcom/squareup/okhttp/Request;)Lcom/squareup/okhttp/Call;";
	private static String IXNODOR_DESC3 = "(Lokhttp3/OkHttpClient;Lokhttp3/Request;)Lokhttp3/Call;";
	private static String IXNODOR_DESC_FACTORY = "(Lokhttp3/Call$Factory;Lokhttp3/Request;)Lokhttp3/Call;";

	static {
		map.put("newCall" + "com/squareup/okhttp/OkHttpClient"
				+ "(Lcom/squareup/okhttp/Request;)Lcom/squareup/okhttp/Call;", "");
		map.put("newCall" + "okhttp3/OkHttpClient"
				+ "(Lokhttp3/Request;)Lokhttp3/Call;", "");

		map.put("newCall" + "okhttp3/Call$Factory"
				+ "(Lokhttp3/Request;)Lokhttp3/Call;", "");
	}

	public AdapterOkhttp(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		CLog.i("Okhttp Class Name : ----------> %s", new String[]{this.name});
		for (MethodNode mn : this.methods) {
			CLog.i("Okhttp Method Name : ----------> %s", new String[]{mn.name});
			instruOkhttp(mn);
		}

		if ("okhttp3/internal/Internal".equals(this.superName)) {
			for (MethodNode mn : this.methods) {
				if (mn.name.equals("callEnqueue")
						&& mn.desc.equals("(Lokhttp3/Call;Lokhttp3/Callback;Z)V")) {
					instruInternal(mn);
				}
			}
		}

		if (this.name.equals("retrofit2/OkHttpCall")) {
			for (MethodNode mn : this.methods) {
				if (mn.name.equals("createRawCall")) {
					for (int i = 0; i < mn.instructions.size(); i++) {
						AbstractInsnNode insn = mn.instructions.get(i);
						if (insn instanceof MethodInsnNode) {
							MethodInsnNode methodInsn = (MethodInsnNode) insn;
							if (methodInsn.owner.equals(OKHTTP_FACTORY_OWNER)
									&& methodInsn.name.equals("newCall")
									&& methodInsn.desc
											.equals("(Lokhttp3/Request;)Lokhttp3/Call;")) {
								// The receiver and the Request already on the stack become the two
								// arguments of a static method, so the stack shape stays the same.
								// itf is cleared because the new owner is called as a class.
								methodInsn.owner = IXNODOR_OWNER3;
								methodInsn.setOpcode(INVOKESTATIC);
								methodInsn.desc = IXNODOR_DESC_FACTORY;
								methodInsn.itf = false;
							}

						}
					}
				}
			}

		} else if (this.name.equals("retrofit2/ServiceMethod")) {
			for (MethodNode mn : this.methods) {
				if (mn.name.equals("toCall")) {
					for (int i = 0; i < mn.instructions.size(); i++) {
						AbstractInsnNode insn = mn.instructions.get(i);
						if (insn instanceof MethodInsnNode) {
							MethodInsnNode methodInsn = (MethodInsnNode) insn;
							if (methodInsn.owner.equals(OKHTTP_FACTORY_OWNER)
									&& methodInsn.name.equals("newCall")
									&& methodInsn.desc
											.equals("(Lokhttp3/Request;)Lokhttp3/Call;")) {
								methodInsn.owner = IXNODOR_OWNER3;
								methodInsn.setOpcode(INVOKESTATIC);
								methodInsn.desc = IXNODOR_DESC_FACTORY;
								methodInsn.itf = false;
							}

						}
					}
				}
			}
		}

		// Runs over every method of every class, not only OkHttp or Retrofit ones.
		for (MethodNode mn : this.methods) {
			instruWebSocket(mn);
		}

		// Runs last so that all the rewrites above are emitted. Every class is forwarded, whether
		// or not anything matched.
		this.accept(cv);
	}

	public boolean instruOkhttp(MethodNode mn) {
		boolean changed = false;
		for (int i = 0; i < mn.instructions.size(); i++) {
			AbstractInsnNode insn = mn.instructions.get(i);
			if (insn instanceof MethodInsnNode) {
				MethodInsnNode methodInsn = (MethodInsnNode) insn;
				CLog.i("Okhttp MethodInsnNode : ----------> %s ----- %s ----- %s",
						new String[]{methodInsn.owner, methodInsn.name, methodInsn.desc});
				if (map.containsKey(methodInsn.name + methodInsn.owner
						+ methodInsn.desc)) {
					// Example: newCall on okhttp3/OkHttpClient with
					// (Lokhttp3/Request;)Lokhttp3/Call; becomes a static call with
					// (Lokhttp3/OkHttpClient;Lokhttp3/Request;)Lokhttp3/Call;.
					if (methodInsn.owner.equals(OKHTTP_OWNER)) {
						CLog.i(" ----------> Okhttp2.");
						methodInsn.owner = IXNODOR_OWNER;
						methodInsn.setOpcode(INVOKESTATIC);
						methodInsn.desc = IXNODOR_DESC;
					} else if (methodInsn.owner.equals(OKHTTP3_OWNER)) {
						CLog.i(" ----------> Okhttp3.");
						methodInsn.owner = IXNODOR_OWNER3;
						methodInsn.setOpcode(INVOKESTATIC);
						methodInsn.desc = IXNODOR_DESC3;
					} else if (methodInsn.owner.equals(OKHTTP_FACTORY_OWNER)) {
						CLog.i(" ----------> Okhttp3.");
						methodInsn.owner = IXNODOR_OWNER3;
						methodInsn.setOpcode(INVOKESTATIC);
						methodInsn.desc = IXNODOR_DESC_FACTORY;
						methodInsn.itf = false;
					}
				} else if (methodInsn.name.equals("open")
						&& methodInsn.desc
								.equals("(Ljava/net/URL;)Ljava/net/HttpURLConnection;")) {
					if (methodInsn.owner.equals("com/squareup/okhttp/OkUrlFactory")) {
						CLog.i(" ----------> Okhttp2 OkUrlFactory.");
						methodInsn.owner = "com/cloudwise/agent/app/mobile/http/okhttp2/Okhttp2Processor";
						methodInsn.setOpcode(INVOKESTATIC);
						String newDesc = methodInsn.desc;
						// Adds the factory type as the first argument. For example,
						// (Ljava/net/URL;)Ljava/net/HttpURLConnection; becomes
						// (Lcom/squareup/okhttp/OkUrlFactory;Ljava/net/URL;)Ljava/net/HttpURLConnection;.
						// This descriptor has a single '(', so only that one is replaced.
						newDesc = "(Lcom/squareup/okhttp/OkUrlFactory" + newDesc.replace("(", ";");
						methodInsn.desc = newDesc;
					} else if (methodInsn.owner.equals("okhttp3/OkUrlFactory")) {
						CLog.i(" ----------> Okhttp3 OkUrlFactory.");
						methodInsn.owner = "com/cloudwise/agent/app/mobile/http/okhttp3/Okhttp3Processor";
						methodInsn.setOpcode(INVOKESTATIC);
						String newDesc = methodInsn.desc;
						newDesc = "(Lokhttp3/OkUrlFactory" + newDesc.replace("(", ";");
						methodInsn.desc = newDesc;
					}
				}
			}
		}
		return changed;
	}

	/**
	 * The cast and the enqueue owner are rewritten together, so the value on the stack has the
	 * type the redirected call expects.
	 */
	public boolean instruInternal(MethodNode mn) {
		boolean changed = false;
		for (int i = 0; i < mn.instructions.size(); i++) {
			AbstractInsnNode insn = mn.instructions.get(i);

			if (insn instanceof TypeInsnNode) {
				TypeInsnNode typeInsn = (TypeInsnNode) insn;
				if (typeInsn.getOpcode() == CHECKCAST
						&& typeInsn.desc.equals("okhttp3/RealCall")) {
					typeInsn.desc = "com/cloudwise/agent/app/mobile/http/okhttp3/CloudwiseCall3";
				}
			}

			if (insn instanceof MethodInsnNode) {
				MethodInsnNode methodInsn = (MethodInsnNode) insn;
				if (methodInsn.name.equals("enqueue")
						&& methodInsn.owner.equals("okhttp3/RealCall")) {
					methodInsn.owner = "com/cloudwise/agent/app/mobile/http/okhttp3/CloudwiseCall3";
				}
			}

		}
		return changed;
	}

	public boolean instruWebSocket(MethodNode mn) {
		boolean changed = false;
		for (int i = 0; i < mn.instructions.size(); i++) {
			AbstractInsnNode insn = mn.instructions.get(i);
			if (insn instanceof MethodInsnNode) {
				MethodInsnNode methodInsn = (MethodInsnNode) insn;

				if ((methodInsn.name.equals("setCallWebSocket") && methodInsn.desc
						.equals("(Lokhttp3/Call;)V"))
						|| (methodInsn.name.equals("callEngineGetStreamAllocation") && methodInsn.desc
								.equals("(Lokhttp3/Call;)Lokhttp3/internal/connection/StreamAllocation;"))
						|| (methodInsn.name.equals("callEngineGetStreamAllocation")
								&& methodInsn.desc
										.equals("(Lokhttp3/Call;)Lokhttp3/internal/http/StreamAllocation;"))
						) {
					CLog.i(" ----------> Okhttp3-%s", new String[]{methodInsn.name});
					InsnList il = new InsnList();
					il.add(new MethodInsnNode(INVOKESTATIC,
							"com/cloudwise/agent/app/mobile/http/okhttp3/Okhttp3Processor",
							"getCall", "(Lokhttp3/Call;)Lokhttp3/Call;", false));
					// Inserting after the previous instruction puts getCall directly before the
					// matched call, so the Call on top of the stack passes through it. getCall
					// takes and returns a Call, leaving the stack shape unchanged.
					mn.instructions.insert(insn.getPrevious(), il);

					// The insertion moves the matched call one index forward. Skipping it stops
					// the loop from matching the same call again and inserting without end.
					i++;
					mn.maxStack += 2;
				}
			}
		}
		return changed;
	}

}
