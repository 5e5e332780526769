/*
 * A pipeline step, bean rowSubTotals, that adds subtotal rows for every combination of the form's
 * groupBy columns. It cubes the dataset, summing each aggregated alias. It then sorts by those
 * aliases, descending with nulls last, and fills null string values with ---. Unlike a rollup,
 * each group column is also totalled on its own.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.functions;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("rowSubTotals")
@Scope("prototype")
public class SubtotalAll extends AbstractConnect {

public SubtotalAll() {

    }
    public SubtotalAll(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    /**
     * Adds one descending sort key per aggregated alias, in the map's iteration order, with nulls
     * placed last.
     */
    private List<Column> sortColumns() {
        Map<String, String> columnAggregateMap = hiSqlContext.getAliasAggregateMap();
        List<Column> sortList = new ArrayList<>();

        for (String alias : columnAggregateMap.keySet()) {
            sortList.add(functions.col(alias).desc_nulls_last());
        }
        return sortList;
    }

    @Override
    public Dataset nextInstruction(Dataset dataset, JsonObject instruction) {

        List<Column> groupBy = fromAdhocGroupBy();

        // Every aggregated alias is summed for the subtotal rows
        Map<String, String> aliasAggregateMap = hiSqlContext.getAliasAggregateMap();
        List<Column> aggValues = new ArrayList<>();
        for (String key : aliasAggregateMap.keySet()) {
            // For example, an alias mapped to max still yields sum(alias), aliased back to alias.
            aggValues.add(functionMatch("sum", key));
        }
        Column[] groupByArray = new Column[groupBy.size()];
        groupByArray = groupBy.toArray(groupByArray);


        if (aggValues.size() > 0) {
            if (aggValues.size() > 1) {

                List<Column> otherAggregates = aggValues.subList(1, aggValues.size());
                Column[] otherAggregateArray = new Column[otherAggregates.size()];
                otherAggregateArray = otherAggregates.toArray(otherAggregateArray);

                // For [region, city], cube yields rows for (region, city), region alone, city
                // alone and the grand total, which is 2^n grouping sets for n columns.
                dataset = dataset.cube(groupByArray)
                        .agg(aggValues.get(0), otherAggregateArray);

            } else {

                dataset = dataset.cube(groupByArray)
                        .agg(aggValues.get(0), new Column[0]);
            }

        } else {
            // With an empty alias map, sum() totals every numeric column under names like sum(x).
            dataset = dataset.cube(groupByArray).sum();
        }


        // The keys are the aggregates only, so detail rows and subtotal rows interleave by value.
        dataset = dataset.sort(listToArray(sortColumns()));
        // A subtotal row shows --- in a string group column, while a numeric group column there
        // stays null.
        return dataset.na().fill("---");
    }
}
