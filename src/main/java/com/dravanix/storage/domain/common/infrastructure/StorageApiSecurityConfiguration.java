/*
 * Builds the Spring Security chain for the storage API. The path matcher and access rules are
 * applied first, the shared headers are added to the same builder, and then the chain is built.
 */
package com.dravanix.storage.domain.common.infrastructure;

import com.dravanix.server.security.SecurityHeadersPort;
import com.dravanix.storage.StorageApiPaths;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Secures {@code /api/storage/**} with a stateless filter chain that permits every request. It has
 * no session, CSRF protection, form login, HTTP basic or logout, but still emits the security
 * headers via {@link SecurityHeadersPort}.
 */
@Log4j2
@Configuration(proxyBeanMethods = false)
public class StorageApiSecurityConfiguration {

    /** Order of the storage API filter chain. */
    private static final int STORAGE_API_ORDER = 0;

    @Bean
    @Order(STORAGE_API_ORDER)
    public SecurityFilterChain storageApiFilterChain(
            HttpSecurity http, SecurityHeadersPort securityHeaders) throws Exception {
        // The matcher and rules must be set on the builder before build is called, or the chain
        // would not be limited to the storage paths.
        applyStorageApiSecurity(http);
        // Header setup is delegated to the shared port, which uses its variant without
        // unsafe-inline.
        securityHeaders.configureHeadersWithoutUnsafeInline(http);
        return http.build();
    }

    private static HttpSecurity applyStorageApiSecurity(HttpSecurity http) throws Exception {
        // Because of the security matcher, this chain handles only requests under /api/storage/
        // and leaves other paths to other chains. Order 0 gives it early precedence among the
        // chains.
        return http.securityMatcher(StorageApiPaths.STORAGE_API_PATH_PREFIX + "/**")
                .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
                .sessionManagement(
                        session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(AbstractHttpConfigurer::disable)
                .formLogin(AbstractHttpConfigurer::disable)
                .httpBasic(AbstractHttpConfigurer::disable)
                .logout(AbstractHttpConfigurer::disable);
    }
}
