/*
 * A Spring bean that creates one TeaByteEncryptor in its constructor and passes each encrypt and
 * decrypt call straight through to it, returning that call's result unchanged.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import com.callazo.green.common.foundation.touchview.TeaByteEncryptor;

import org.springframework.stereotype.Component;

@Component
public class ByteEncryptor {
    private TeaByteEncryptor tea;

    public ByteEncryptor() {
        tea = new TeaByteEncryptor();
    }

    public byte[] encrypt(byte[] value) {
        return tea.encrypt(value);
    }

    public byte[] decrypt(byte[] value) {
        return tea.decrypt(value);
    }
}
