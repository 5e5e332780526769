/*
 * Checks the Spring context and the service dispatch without the computation running. One test
 * dispatches a query-generation request, checks the SQL it answers and looks up two bean names.
 * The other checks that an unknown component key is refused.
 */
package com.telnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.serviceframework.ServiceUtils;
import com.telnonor.spark.service.MetadataDumpDeleteHandler;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The Spring context of applicationContext.xml and the service dispatch.
 */
@Order(1)
class FrameworkTest {

    @Test
    void dispatchRunsTheRegisteredComponentAndAnswersItsResponse() {
        // The request selects one column by its database.table.column path, with an alias and a
        // limit. The expected query quotes every identifier in backticks and takes the table's
        // database from metadataFileJson.
        JSONObject request = JSONObject.fromObject("{'columns':[{'column':'sales.orders.region','alias':'region'}],"
                + "'limitBy':5,'metadataFileJson':{'database':{'name':'sales'}}}");

        JSONObject response = (JSONObject) TestSupport.dispatch("adhoc", "report", "generateQuery", request);

        assertEquals("select `orders`.`region` as `region` from `sales`.`orders` limit 5", response.getString("query"));
        assertNotNull(ApplicationContextAccessor.getBean("metadataDumpDeleteHandler"));
        // Both bean names must resolve, the second to a MetadataDumpDeleteHandler instance.
        assertTrue(ApplicationContextAccessor.getBean("cubeDumpDeleteComponent") instanceof MetadataDumpDeleteHandler);
    }

    @Test
    void anUnregisteredComponentIsRefused() {
        // ServiceUtils.execute is called directly here rather than through dispatch, so the
        // context has to be built first.
        TestSupport.context();
        EfwServiceException error = assertThrows(EfwServiceException.class,
                () -> ServiceUtils.execute("dice", "no", "such", "{}"));
        // The refusal message names the servlet, method and id joined with dots.
        assertTrue(error.getMessage().contains("dice.no.such"));
    }
}
