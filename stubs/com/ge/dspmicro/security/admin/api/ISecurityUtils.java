// Stand-in for the platform's security bundle, which cannot be had: only the member this project calls.
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {

	void bindConfigurationToBundle(String pid, String location);
}
