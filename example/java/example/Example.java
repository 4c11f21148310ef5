/*
 * Parses a CSV feed, turns its records into documents and checks them. It hands a ParserConfig
 * naming CsvParser to TestUtils.parseFile for feed hr.people. Each record then becomes a
 * "people"/"person" document, with its id taken from the record's name and visibility "U". It
 * prints a schema derived from those documents. Finally it checks the first document against the
 * schema read from example/feeds for hr.people, and against a document built by hand.
 */
package example;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.core.config.ParserConfig;
import bdp.ingest.core.config.SchemaConfig;
import bdp.ingest.extra.test.ElasticDocumentAssert;
import bdp.ingest.extra.test.ElasticTestUtils;
import bdp.ingest.extra.test.TestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.calrissian.mango.collect.CloseableIterator;
import org.calrissian.mango.collect.CloseableIterators;

/** Does a caller's part: parses example/people.csv as a feed, then checks the documents made from it. */
public class Example {

    /** Reads a CSV file with a header line; whole numbers become integers. */
    public static class CsvParser implements Parser<Map<String, Object>> {
        @Override
        public CloseableIterator<Map<String, Object>> parse(InputStream input, FileInfo fileInfo) throws IOException {
            // The whole input is read into memory first; on an empty input, lines.get(0) throws
            // IndexOutOfBoundsException before any record is made.
            List<String> lines = IOUtils.readLines(input, StandardCharsets.UTF_8);
            String[] header = lines.get(0).split(",");
            // skip(1) drops the header line, and rows are turned into maps only as the returned
            // iterator is advanced.
            return CloseableIterators.wrap(lines.stream().skip(1).map(line -> {
                String[] values = line.split(",");
                Map<String, Object> record = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) {
                    // Only all-digit values become Integers: "36" gives 36, while "-3" and "3.5"
                    // stay strings; a digit run beyond the int range makes Integer.valueOf throw
                    // NumberFormatException.
                    record.put(header[i], values[i].matches("\\d+") ? Integer.valueOf(values[i]) : values[i]);
                }
                return record;
            }).iterator());
        }
    }

    public static void main(String[] args) throws IOException {
        // The null config and the "U" visibility are handed on as given; CsvParser itself reads no
        // config.
        ParserConfig parserConfig = new ParserConfig(CsvParser.class.getName(), "CSV with a header line", "U", null);
        List<Map<String, Object>> records = TestUtils.parseFile(parserConfig, "hr.people", "example/people.csv");
        System.out.println("Records: " + records);

        List<ElasticDocument> documents = records.stream()
                .map(r -> ElasticDocument.Builder.create("people", "person").withId((String) r.get("name"))
                        .withVisibility("U").withData(r).build())
                .collect(Collectors.toList());
        System.out.println("Derived schema:\n" + ElasticTestUtils.schemaToYaml(ElasticTestUtils.generateSchemaFromDocuments(documents)));

        SchemaConfig feedSchema = ElasticTestUtils.getSchemasFromConfig("example/feeds", "hr.people");
        ElasticDocumentAssert.assertMatchesSchema(documents.get(0), feedSchema);
        System.out.println("Document " + documents.get(0).getId().get() + " matches the schema of feed hr.people: " + feedSchema);

        ElasticDocument expected = ElasticDocument.Builder.create("people", "person").withId("ada").withVisibility("U")
                .withData(Map.of("name", "ada", "age", 36)).build();
        ElasticDocumentAssert.assertEquals(expected, documents.get(0));
        System.out.println("Document ada equals the one expected:\n" + ElasticTestUtils.generateElasticDocumentBuilder(expected));
    }
}
