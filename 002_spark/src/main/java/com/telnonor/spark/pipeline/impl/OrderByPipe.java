/*
 * A pipeline step, registered as the bean orderby, that sorts the dataset by the form's orderBy
 * entries in their listed order.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("orderby")
@Scope("prototype")
public class OrderByPipe extends AbstractConnect {


    public OrderByPipe() {
    }

    public OrderByPipe(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset,JsonObject instruction) {
        List<Column> listColumn=fromAdhocOrderBy();
        // An empty list returns the input as it is instead of calling orderBy with no columns.
        if(listColumn.size()==0){
            return dataset;
        }
        // Earlier entries take precedence: [a asc, b desc] sorts by a and breaks ties by b
        // descending.
        return dataset.orderBy(listColumn.toArray(new Column[listColumn.size()]));

    }
}
