/*
 * Servlet filter on every URL that either passes a request on to the chain or forwards it to the
 * error page. Paths under /resources/, /images/ and /css/ go straight to the chain. Requests past
 * the path checks are judged from the attributes LicenseCheckerBase stored at startup. Missing
 * data triggers a full check by LicenseChecker, and an unlimited licence is rechecked after a day.
 * A dated licence must lie between its start and end dates and is rechecked after six hours.
 * handleLicenceStatus maps each status to a message and a forward.
 */
package com.telnonor.security;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * targetFilterLifecycle is passed as an init parameter, but this class does not read it.
 */
@WebFilter(urlPatterns = "/*", initParams = {
        @WebInitParam(name = "targetFilterLifecycle", value = "true")})
/**
 *  A filter that intercepts all the incoming requests. It validates the licence
 *  before letting a request through.
 *
 */
public class SecurityFilter implements Filter, LicenseConstants {


    // Set in init; doFilter relies on init having run first.
    private ServletContext servletContext;
    private static final Logger logger = LoggerFactory.getLogger(SecurityFilter.class);
    // Used only for its dateHelper, to format and compare dates.
    private final LicenseCheckerBase licenceManager = new LicenseCheckerBase();

    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        String servletPath;
        servletPath = httpRequest.getServletPath();
        // Static resource prefixes go to the chain without any licence check.
        if (servletPath.startsWith("/resources/")) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }
        if (servletPath.startsWith("/images/")) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }
        if (servletPath.startsWith("/css/")) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }
        if (servletPath.startsWith("")) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }


        //stored license attributes as context attributes in application server
        Map<String, Object> licenseAttributes = LicenseCheckerBase.readLicenseAttributes(servletContext);
        // A checker is created for each request but consulted only when a full check is needed.
        LicenseStatusSource checker = new LicenseChecker(servletContext);


        long currentTime = System.currentTimeMillis();
        String startDateStr = (String) licenseAttributes.get(licenseKeys.get(2));
        String endDateStr = (String) licenseAttributes.get(licenseKeys.get(3));
        // The casts expect a Long at index 1 and Strings at the other keys; any other stored type
        // throws ClassCastException.
        Long lastAccess = (Long) licenseAttributes.get(licenseKeys.get(1));
        String licenseType = (String) licenseAttributes.get(licenseKeys.get(12));

        // When no time or type was stored, for example because startup registered no licence, the
        // full check decides.
        if (lastAccess == null || licenseType == null) {
            LicenseKeyStatus licenseKeyStatus = checker.getLicenseStatus();
            handleLicenceStatus(licenseKeyStatus, httpRequest, httpResponse, chain);
            return;
        }
        if (LicenseCheckerBase.isUnlimitedType(licenseType)) {
            // Example: a last access 10 hours ago gives 36,000,000 ms, under one day, so the
            // request passes. A 25-hour gap, or a last access at or after now, triggers a full
            // check.
            long timeDelta = currentTime - lastAccess;
            if (timeDelta > 0 && timeDelta < TimeUnit.DAYS.toMillis(1)) {
                chain.doFilter(httpRequest, httpResponse);
            } else {
                LicenseKeyStatus licenseKeyStatus = checker.getLicenseStatus();
                this.handleLicenceStatus(licenseKeyStatus, httpRequest, httpResponse, chain);
            }

            return;
        }

        // If the stored last access is not before now, the valid-date branch reports TIME_TAMPERED
        // instead of passing.
        boolean clockForward = lastAccess < currentTime;
        String currentTimeStr = licenceManager.dateHelper.formatDate(currentTime);
        //The current date must lie between the start and end dates.
        boolean isValidDate = licenceManager.dateHelper.isDateBefore(startDateStr, currentTimeStr) &&
                licenceManager.dateHelper.isDateBefore(currentTimeStr, endDateStr);
        if (isValidDate) {
            if (!clockForward) {
                this.handleLicenceStatus(LicenseKeyStatus.TIME_TAMPERED, httpRequest, httpResponse, chain);
                return;
            }
            long timeDelta = currentTime - lastAccess;
            // Example: a gap of 2 hours (7,200,000 ms) is under 6 hours and passes; 7 hours forces
            // a full check, whose status decides.
            if (timeDelta > 0 && timeDelta < TimeUnit.HOURS.toMillis(6)) {

                chain.doFilter(httpRequest, httpResponse);
            } else {
                LicenseKeyStatus licenseKeyStatus = checker.getLicenseStatus();
                this.handleLicenceStatus(licenseKeyStatus, httpRequest, httpResponse, chain);
            }
        } else { //normal date invalid case
            // Dates outside the licence range go straight to the error page with the index 15
            // message, with no recheck.
            forwardToErrorPage(httpRequest, httpResponse);
        }


    }


    // Forward errors are swallowed, so the response may stay empty if the forward fails.
    private static void forwardToErrorPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        try {
            httpRequest.setAttribute(licenseKeys.get(5), messageProperties.get(licenseKeys.get(15)));
            httpRequest.getRequestDispatcher("/WEB-INF/jsp/errorPages/errorPage.jsp").forward(httpRequest, httpResponse);
        } catch (ServletException e) {
            //Do nothing
        } catch (IOException e) {
            //Do nothing
        }

    }

    public void init(final FilterConfig filterConfig) throws ServletException {
        // Stores the context from which doFilter reads the licence attributes.
        servletContext = filterConfig.getServletContext();

    }

    public void destroy() {

    }

    // KEY_GOOD continues the chain, and every other status forwards to the error page. A message
    // attribute is set only for the four statuses listed below.
    private void handleLicenceStatus(LicenseKeyStatus licenseKeyStatus, HttpServletRequest httpRequest,
                                     HttpServletResponse httpResponse, FilterChain chain) {
        try {
            if (licenseKeyStatus.equals(LicenseKeyStatus.NO_KEY)) {
                logError("Access Denied. The file hdi.licence is not found.");
                httpRequest.setAttribute(licenseKeys.get(5), messageProperties.get(licenseKeys.get(13)));
            } else if (licenseKeyStatus.equals(LicenseKeyStatus.KEY_EXPIRED)) {
                logError("LicenceExpiredException occurred");
                httpRequest.setAttribute(licenseKeys.get(5), messageProperties.get(licenseKeys.get(14)));
            } else if (licenseKeyStatus.equals(LicenseKeyStatus.KEY_INVALID)) {
                logError("InvalidLicenceFileException occurred");
                httpRequest.setAttribute(licenseKeys.get(5), messageProperties.get(licenseKeys.get(15)));
            } else if (licenseKeyStatus.equals(LicenseKeyStatus.TIME_TAMPERED)) {
                logError("InvalidLicenceFileException occurred");
                httpRequest.setAttribute(licenseKeys.get(5), messageProperties.get(licenseKeys.get(16)));
            }
            if (licenseKeyStatus.equals(LicenseKeyStatus.KEY_GOOD)) {
                chain.doFilter(httpRequest, httpResponse);
            } else {
                httpRequest.getRequestDispatcher("/WEB-INF/jsp/errorPages/errorPage.jsp").forward(httpRequest,
                        httpResponse);
            }
        } catch (ServletException e) {
            // Do nothing
        } catch (IOException e) {
            // Do nothing
        }
    }

    private static void logError(String message) {
        logger.error(message);
    }


}
