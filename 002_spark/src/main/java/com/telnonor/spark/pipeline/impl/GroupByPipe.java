/*
 * A pipeline step that groups the dataset by the form's groupBy columns and applies the context's
 * aggregates. With no groupBy columns, the dataset passes through unchanged.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GroupByPipe extends AbstractConnect{

    public GroupByPipe() {
    }

    public GroupByPipe(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset, JsonObject instruction) {

        List<Column> groupBy = fromAdhocGroupBy();
        if (groupBy.size() > 0) {
            List<Column> aggValues = fromAdhocAggregate();
            Column[] groupByArray = new Column[groupBy.size()];
            groupByArray = groupBy.toArray(groupByArray);

            if (aggValues.size() > 0) {
                // agg takes a first column plus varargs, so the list is split into head and rest.
                // For example, [sum(a), max(b)] becomes agg(sum(a), [max(b)]).
                if (aggValues.size() > 1) {

                    List<Column> otherAggregates=aggValues.subList(1,aggValues.size());
                    Column[] otherAggregateArray=new Column[otherAggregates.size()];
                    otherAggregateArray=otherAggregates.toArray(otherAggregateArray);

                    dataset=dataset.groupBy(groupByArray)
                            .agg(aggValues.get(0), otherAggregateArray);

                }else{

                    dataset=dataset.groupBy(groupByArray)
                            .agg(aggValues.get(0), new Column[0]);
                }

            }else{
                // With no aggregates, sum() totals every numeric non-group column and names each
                // result sum(name), the form RunningSum selects.
                dataset=dataset.groupBy(groupByArray).sum();
            }
        }
        return  dataset;
    }
}
