/*
 * Renders templates through the "dice template render" dispatch, from either an inline
 * templateString or a named templateFile. The answer is a JSONObject holding templateContent,
 * unless emitString is true, in which case it is the rendered string alone.
 */
package com.telnonor.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnonor.TestSupport;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Template rendering through the dispatch: a string template and a file of the template directory,
 * each as JSON and as the bare text (emitString).
 */
class TemplateTest {

    private static Object render(String request) {
        return TestSupport.dispatch("dice", "template", "render", JSONObject.fromObject(request));
    }

    @Test
    void stringTemplateIsRenderedWithItsData() {
        // templateData sets n to 3, so the #if holds and "$n rows" renders as "3 rows".
        String request = "{'templateString':'#if($n > 1)$n rows#end','templateName':'rows','templateData':{'n':3}}";
        assertEquals("3 rows", ((JSONObject) render(request)).getString("templateContent"));
        // The same request with emitString true answers with the bare string.
        assertEquals("3 rows", render(request.replace("{'templateString'", "{'emitString':true,'templateString'")));
        // A template without directives renders unchanged, even with empty data.
        assertEquals("no rows", render("{'emitString':true,'templateString':'no rows','templateData':{}}"));
    }

    @Test
    void templateFileOfTheTemplateDirectoryIsRendered() {
        // mongoDb.vm is filled with databaseName and collection to produce the two create
        // statements expected below.
        String request = "{'templateFile':'mongoDb.vm','templateData':{'databaseName':'shop','collection':'orders'}}";
        String expected = "CREATE DATABASE IF NOT EXISTS shop;CREATE TABLE IF NOT EXISTS shop.orders USING "
                + "com.mongodb.spark.sql.DefaultSource OPTIONS (database 'shop', collection 'orders')";
        assertEquals(expected, ((JSONObject) render(request)).getString("templateContent"));
        assertEquals(expected, render(request.replace("{'templateFile'", "{'emitString':true,'templateFile'")));
    }
}
