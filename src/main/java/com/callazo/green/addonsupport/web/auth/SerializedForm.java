/*
 * Stands in for a WebOperatorImpl in a Java serialization stream, carrying only the login name and
 * the encrypted password. On deserialization, readResolve looks the operator up again and returns
 * a fresh WebOperatorImpl only when the stored encrypted password still equals the one carried in
 * the stream; any other case throws. Its WebOperator methods all throw
 * UnsupportedOperationException, since a successful read replaces this object before callers see
 * it.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A serialized form of a web operator. This class should not be used in client code.
 */
class SerializedForm implements Serializable, WebOperator {
	static final long serialVersionUID = 1L;
	private String loginName;
	/**
	 * Holds the encrypted password as written by WebOperatorImpl.createSerializedForm; it is
	 * compared as-is and never decrypted.
	 */
	private String password;

    SerializedForm(final String loginName, final String password) {
        this.loginName = loginName;
        this.password = password;
    }

    /**
     * A login that no longer resolves, an operator without an encrypted password, or a password
     * changed since serialization all end in the same CJException, so a stale stream cannot bring
     * back an operator.
     */
    private Object readResolve() throws ObjectStreamException, CJException {
		Operator op = getOperator(loginName);
		if (null != op) {
			String encryptedPassword = op.getEncryptedPassword();
			if (null != encryptedPassword) {
				if (encryptedPassword.equals(this.password)) {
					return new WebOperatorImpl(op);
				}
			}
		}
		throw new CJException("Operator or password were invalid.");
	}

	/**
	 * Lookup failures become null so that readResolve reports them with its single
	 * invalid-operator error.
	 */
	protected Operator getOperator(String loginName) throws CJException {
		try {
			return Operator.getOperator(loginName);
		} catch (CJException e) {
			return null;
		}
	}

	@Override
	public @Nullable Link getStartLocation() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getNavigationTimeout() {
		throw new UnsupportedOperationException();
	}

	@Override
	public @NotNull String getLoginName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public @NotNull String getDisplayName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public @NotNull Locale getLocale() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSystem() {
		throw new UnsupportedOperationException();
	}
	
    @Override
    public @Nullable Set<String> getPrivilegeSet(@Nullable Location location) {
		throw new UnsupportedOperationException();
    }
    
    @Override
    public @NotNull PrivilegeTester getFunctionalPrivilegeTester() {
		throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull PrivilegeTester getLocationPrivilegeTester(@NotNull Location location) {
		throw new UnsupportedOperationException();
    }
}
