/*
 * Mutable holder for one ASM instruction node, exposed through its public field.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.tree.AbstractInsnNode;

public class InsertIndex {

	public AbstractInsnNode ainAfterOrInPlace;
}
