// Stand-in for the platform's security bundle, which cannot be had: hands the properties on to bnd's
// Configurable, which reads each @Meta.AD id and default.
package com.ge.dspmicro.security.metatype;

import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

public class MetaConfigurable {

	/** The flag is taken and not used by this stand-in. */
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean flag) {
		return Configurable.createConfigurable(c, properties);
	}
}
