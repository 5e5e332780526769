/*
 * Drives the servlet start-up pieces against a mocked ServletContext whose real path points into a
 * JUnit temporary folder. The context listener must refuse to start, the licence checker must
 * report NO_KEY for a missing folder, and the filter must hand a service request on to the chain.
 * No licence is ever written, so each test sees an empty or absent folder.
 */
package com.telnonor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Path;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the web application and the request filter, on a temporary web folder.
 */
class LicenceStartTest {

    /**
     * JUnit injects a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path webFolder;

    /**
     * Only getRealPath("/") is stubbed; any other call on the mock returns Mockito's default, such
     * as null.
     */
    private ServletContext contextAt(String path) {
        ServletContext servletContext = mock(ServletContext.class);
        when(servletContext.getRealPath("/")).thenReturn(path);
        return servletContext;
    }

    @Test
    void startIsRefusedWithoutAnInstalledLicence() {
        ServletContext servletContext = contextAt(webFolder.toString());
        ContextInitializationListener listener = new ContextInitializationListener();
        assertThrows(RuntimeException.class,
                () -> listener.contextInitialized(new ServletContextEvent(servletContext)));
    }

    @Test
    void checkerWithoutLicenceFileAnswersNoKey() {
        // The "absent" folder is never created, so the checker finds no licence file and answers
        // NO_KEY instead of throwing.
        ServletContext servletContext = contextAt(webFolder.resolve("absent").toString());
        assertEquals(LicenseKeyStatus.NO_KEY, new LicenseChecker(servletContext).getLicenseStatus());
    }

    @Test
    void filterPassesTheRequestOnToTheChain() throws Exception {
        // Here the path is handed over with a trailing separator.
        ServletContext servletContext = contextAt(webFolder + File.separator);
        FilterConfig filterConfig = mock(FilterConfig.class);
        when(filterConfig.getServletContext()).thenReturn(servletContext);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn("/services/dice/spark/command");
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);

        SecurityFilter filter = new SecurityFilter();
        // init runs before doFilter, in the order a servlet container calls them.
        filter.init(filterConfig);
        filter.doFilter(request, response, chain);

        // verify expects exactly one call, with the very request and response objects passed in.
        verify(chain).doFilter(request, response);
    }
}
