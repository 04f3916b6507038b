/*
 * Non-instantiable factory for build-time ClassField values. newString wraps a name and value as a
 * field of type "string" through ClassFieldImpl.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;

/**
 * Builds resource values of the types this plug-in writes.
 */
final class ClassFields {
    private static final String TYPE_STRING = "string";

    private ClassFields() {
    }

    static ClassField newString(String name, String value) {
        return new ClassFieldImpl(TYPE_STRING, name, value);
    }
}
