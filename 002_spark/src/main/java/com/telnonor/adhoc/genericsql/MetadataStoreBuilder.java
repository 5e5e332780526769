/*
 * Builds id indexes over a metadata's tables and their columns in two fluent steps: setMetadata
 * must come first, since createMetadataStore reads that field and fails on null. The columns of
 * every table share one map, so a column id used in two tables keeps the later column. Calling
 * createMetadataStore again puts the same entries and adds no duplicates.
 */
package com.telnonor.adhoc.genericsql;

import com.telnonor.adhoc.metadata.jaxb.Column;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.adhoc.metadata.jaxb.Table;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Indexes the tables and columns of a metadata's main database by their ids.
 */
public class MetadataStoreBuilder {

    private Metadata metadata;
    /**
     * Insertion order follows the order of the metadata file.
     */
    private final Map<String, Table> tableMap = new LinkedHashMap<>();
    private final Map<String, Column> columnMap = new LinkedHashMap<>();

    public MetadataStoreBuilder setMetadata(Metadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Fills the table and column indexes from the metadata set before; a later id replaces an
     * earlier one.
     */
    public MetadataStoreBuilder createMetadataStore() {
        for (Table table : metadata.getDatabase().getTables().getTableList()) {
            tableMap.put(table.getId(), table);
            for (Column column : table.getColumns().getColumn()) {
                columnMap.put(column.getId(), column);
            }
        }
        return this;
    }
}
