/*
 * Sets the security response headers that the program's filter chains share.
 */
package com.dravanix.server.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter.ReferrerPolicy;
import org.springframework.stereotype.Component;

@Component
public class SecurityHeadersPort {

    private static final String CONTENT_SECURITY_POLICY_WITHOUT_UNSAFE_INLINE =
            "default-src 'self'; object-src 'none'; frame-ancestors 'none'; base-uri 'self'; form-action 'self'";

    /** The shared headers, with a Content-Security-Policy that allows no 'unsafe-inline'. */
    public void configureHeadersWithoutUnsafeInline(HttpSecurity http) throws Exception {
        http.headers(headers -> headers
                .contentSecurityPolicy(csp -> csp.policyDirectives(CONTENT_SECURITY_POLICY_WITHOUT_UNSAFE_INLINE))
                .frameOptions(frameOptions -> frameOptions.deny())
                .referrerPolicy(referrer -> referrer.policy(ReferrerPolicy.NO_REFERRER)));
    }
}
