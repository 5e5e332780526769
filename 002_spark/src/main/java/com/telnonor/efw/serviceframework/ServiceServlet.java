/*
 * Splits the request path into servlet, method and id and reads the body as UTF-8. It runs a fresh
 * SparkMetadataService on them and writes the answer as UTF-8 JSON; any exception becomes a 500
 * with an error object.
 */
package com.telnonor.efw.serviceframework;

import com.telnonor.spark.SparkMetadataService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes {@code POST /services/{servlet}/{method}/{id}} with a JSON body, hands the four values to
 * {@link SparkMetadataService#doService} and writes its answer.
 */
public class ServiceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(ServiceServlet.class);

    private static final String CONTENT_TYPE = "application/json";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pathInfo = request.getPathInfo();
        // For "/a/b/c" the leading slash is dropped and the split gives three parts. Split drops
        // trailing empty strings, so "/a/b/c/" also gives three, while "/a//c" gives an empty
        // method.
        String[] parts = pathInfo == null ? new String[0] : pathInfo.replaceFirst("^/", "").split("/");
        if (parts.length != 3) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = new SparkMetadataService().doService(parts[0], parts[1], parts[2], body);
        } catch (Exception exception) {
            logger.error("The service {}/{}/{} failed", parts[0], parts[1], parts[2], exception);
            JSONObject error = new JSONObject();
            String message = exception.getMessage();
            // An exception without a message, such as a NullPointerException, is reported by its
            // class name, so the error field is never null.
            error.put("error", message == null ? exception.getClass().getName() : message);
            answer = error.toString();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Encoding is set before getWriter so that the writer encodes with UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(CONTENT_TYPE);
        response.getWriter().write(answer);
    }
}
