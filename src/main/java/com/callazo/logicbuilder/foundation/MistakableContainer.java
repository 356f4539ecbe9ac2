/*
 * Holds a Mistakable together with a LogicBlock; the pair has only getters and no equals or
 * hashCode, so two containers compare by identity.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Mistakable;

public class MistakableContainer {
    private Mistakable mistakable;
    private LogicBlock logicBlock;

    public MistakableContainer(LogicBlock logicBlock, Mistakable mistakable) {
        this.logicBlock = logicBlock;
        this.mistakable = mistakable;
    }

    public LogicBlock getLogicBlock() {
        return logicBlock;
    }

    public Mistakable getMistakable() {
        return mistakable;
    }
}
