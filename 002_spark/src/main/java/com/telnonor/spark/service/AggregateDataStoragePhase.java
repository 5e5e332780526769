/*
 * Reads a metadata document through JAXB from a fixed path under the solution directory, registers
 * it with a metadata store, and picks out one cube by a fixed id. It indexes every table's columns
 * by id. It then maps each of the cube's measures to a JSON object holding the source column name,
 * the aggregator as "function" and the measure name as "alias". The phase reports success whenever
 * it returns.
 */
package com.telnonor.spark.service;

import com.telnonor.adhoc.genericsql.MetadataStoreBuilder;
import com.telnonor.adhoc.metadata.jaxb.Column;
import com.telnonor.adhoc.metadata.jaxb.Cube;
import com.telnonor.adhoc.metadata.jaxb.Cubes;
import com.telnonor.adhoc.metadata.jaxb.Database;
import com.telnonor.adhoc.metadata.jaxb.Measure;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.adhoc.metadata.jaxb.Table;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.utility.JaxbUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class AggregateDataStoragePhase implements Phase {

    @Override
    public Boolean executePhase() {
        String cubeId = "3555ce71-5932-4574-9818-bc609cc325ef";

        ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
        String solutionDirectory = applicationProperties.getSolutionDirectory();
        String metadataPath = solutionDirectory + "/1569847635110/9942d48f-2117-4d63-b741-0f0eb261ff62.metadata";
        Metadata metadata = JaxbUtils.unMarshal(Metadata.class, new File(metadataPath));
        new MetadataStoreBuilder().setMetadata(metadata).createMetadataStore();
        Database database = metadata.getDatabase();
        Cubes cubes = database.getCubes();
        List<Cube> cubeList = cubes.getCubeList();
        // get(0) throws IndexOutOfBoundsException when no cube carries the id.
        Cube cube = cubeList.stream().filter(candidate -> cubeId.equals(candidate.getCubeId())).collect(Collectors.toList()).get(0);
        List<Table> tableList = database.getTables().getTableList();
        // Collectors.toMap throws IllegalStateException if two tables share an id.
        Map<String, Table> tableMap = tableList.stream().collect(Collectors.toMap(Table::getId, table -> table));
        HashMap<String, Column> columnMap = new HashMap<>();
        tableMap.forEach((id, table) -> {
            List<Column> columnList = table.getColumns().getColumn();
            Map<String, Column> tableColumns = columnList.stream().collect(Collectors.toMap(Column::getId, column -> column));
            // A column id repeated across tables keeps whichever table's column is merged last.
            columnMap.putAll(tableColumns);

        });
        List<Measure> measureList = cube.getMeasures().getMeasureList();
        JSONArray jsonArray = new JSONArray();
        measureList.forEach(measure -> {
            JSONObject jsonObject = new JSONObject();
            // A measure whose column id is absent from the map fails here with a
            // NullPointerException.
            jsonObject.put("column",columnMap.get(measure.getColumnId()).getName());
            jsonObject.put("function",measure.getAggregator());
            jsonObject.put("alias",measure.getName());
            jsonArray.add(jsonObject);
        });


        return Boolean.TRUE;
    }
}
