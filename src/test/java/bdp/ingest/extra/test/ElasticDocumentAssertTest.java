/*
 * Tests ElasticDocumentAssert's comparison, content and schema checks, along with ElasticValidator
 * and SchemaConfig comparison. The tests share one DATA map and one person SCHEMA. Document
 * helpers fix the type to person. assertFails expects an AssertionError whose message contains a
 * given fragment. ElasticValidator failures are checked in the same way through
 * ValidationException.
 */
package bdp.ingest.extra.test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.core.config.SchemaConfig;
import bdp.ingest.core.exception.ValidationException;
import bdp.ingest.core.validate.ElasticValidator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ElasticDocumentAssertTest {

    /**
     * Covers each shape the checks walk: a string, an Integer, a list and a nested map. The
     * (short) cast makes zip a Short, which resolves to the "short" alias.
     */
    private static final Map<String, Object> DATA = ImmutableMap.of(
            "name", "ada",
            "age", 36,
            "tags", ImmutableList.of("x", "y"),
            "address", ImmutableMap.of("city", "london", "zip", (short) 7));

    /**
     * Declares nickname, which DATA lacks, so the passing checks show that declared but absent
     * fields are accepted.
     */
    private static final SchemaConfig SCHEMA = new SchemaConfig(ImmutableMap.of("person", ImmutableMap.of(
            "name", "text",
            "age", "integer",
            "tags", "keyword",
            "nickname", "keyword",
            "address", ImmutableMap.of("city", "keyword", "zip", "short"))));

    private static ElasticDocument doc(String index, String id, String visibility, Map<String, ?> data) {
        return ElasticDocument.Builder.create(index, "person").withId(id).withVisibility(visibility).withData(data).build();
    }

    private static ElasticDocument doc(Map<String, ?> data) {
        // Defaults of index people, id "1" and visibility "U", so tests that vary one of them
        // change only that field.
        return doc("people", "1", "U", data);
    }

    private static void assertFails(String messagePart, ThrowingRunnable runnable) {
        AssertionError e = assertThrows(AssertionError.class, runnable);
        // The actual message is passed as the failure text, so a wrong message shows up in the
        // report.
        assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
    }

    @Test
    public void assertEqualsComparesDocuments() {
        // copyOf gives an equal map in a separate instance, so the documents compare by content.
        ElasticDocumentAssert.assertEquals(doc(DATA), doc(ImmutableMap.copyOf(DATA)));
        // The actual document reverses the tags and changes the city; the check requires the
        // message to report the city difference at its dotted path.
        assertFails("At 'address.city' the values are different: london != paris", () -> ElasticDocumentAssert.assertEquals(
                doc(DATA), doc(ImmutableMap.of("name", "ada", "age", 36, "tags", ImmutableList.of("y", "x"),
                        "address", ImmutableMap.of("city", "paris", "zip", (short) 7)))));
        // A key that only the expected document has is reported with its value in brackets.
        assertFails("Missing values from actual: age=[36]", () -> ElasticDocumentAssert.assertEquals(
                doc(ImmutableMap.of("age", 36)), doc(ImmutableMap.of("name", "ada"))));
    }

    @Test
    public void optionsTurnEachCheckOff() {
        // Each withIgnore option switches off the check that one of the four failures below relies
        // on.
        ElasticDocumentAssert.Options all = ElasticDocumentAssert.Options.DEFAULT.withIgnoreIds(true)
                .withIgnoreVisibilities(true).withIgnoreIndexes(true).withIgnoreIgnoreDataTypes(true);
        ElasticDocument expected = doc(ImmutableMap.of("age", 36));

        assertFails("Document ID not equal", () -> ElasticDocumentAssert.assertEquals(expected, doc("people", null, "U", expected.getData())));
        assertFails("Document visibility not equal", () -> ElasticDocumentAssert.assertEquals(expected, doc("people", "1", "S", expected.getData())));
        assertFails("Document index not equal", () -> ElasticDocumentAssert.assertEquals(expected, doc("others", "1", "U", expected.getData())));
        // The Integer 36 against the String "36" fails by default, even though their string forms
        // agree.
        assertFails("the String forms of the values match (36)", () -> ElasticDocumentAssert.assertEquals(expected, doc(ImmutableMap.of("age", "36"))));
        // With every option on, a changed index, a null id, another visibility and a String age
        // all pass together.
        ElasticDocumentAssert.assertEquals(expected, doc("others", null, "S", ImmutableMap.of("age", "36")), all);

        // The type and the data's paths are compared whatever the options.
        assertFails("Document type not equal", () -> ElasticDocumentAssert.assertEquals(expected,
                ElasticDocument.Builder.create("people", "animal").withId("1").withVisibility("U").withData(expected.getData()).build(), all));
        // Ignoring data types still fails when the string forms differ, as with 36 and 37 here.
        assertFails("the values are different: (java.lang.Integer)36 != (java.lang.Long)37", () ->
                ElasticDocumentAssert.assertEquals(expected, doc(ImmutableMap.of("age", 37L)), all));
    }

    @Test
    public void assertContainsValueTakesOneValueOrManyAndFailsOnNone() {
        ElasticDocument document = doc(DATA);
        // The Short type must match, which is why (short) 7 is passed and not 7.
        ElasticDocumentAssert.assertContainsValue(document, "address.zip", (short) 7);
        // The expected list, reordered and with x repeated, is still accepted against the tags [x,
        // y].
        ElasticDocumentAssert.assertContainsValue(document, "tags", Arrays.asList("y", "x", "x"));

        // A Long 36 against the stored Integer 36 fails, with a message naming the expected type.
        assertFails("At 'age' the String forms of the values match (36), but the expected type is java.lang.Long",
                () -> ElasticDocumentAssert.assertContainsValue(document, "age", 36L));
        // One value is rejected where the path holds several.
        assertFails("Too many values returned at tags", () -> ElasticDocumentAssert.assertContainsValue(document, "tags", "x"));
        // An empty expected list is rejected, and the message names the path.
        assertFails("No value at path: address", () -> ElasticDocumentAssert.assertContainsValue(document, "address", Collections.emptyList()));
    }

    @Test
    public void assertContainsAndAssertNoDataCheckPaths() {
        ElasticDocument document = doc(DATA);
        ElasticDocumentAssert.assertContains(document, Arrays.asList("name", "address.city"));
        // "address" holds only a nested object, and it is expected to be reported missing.
        assertFails("Missing required fields: [address]", () -> ElasticDocumentAssert.assertContains(document, Collections.singleton("address")));

        // nickname is absent from the data, so assertNoData passes on it.
        ElasticDocumentAssert.assertNoData(document, "nickname");
        assertFails("Value not empty at address.zip", () -> ElasticDocumentAssert.assertNoData(document, "address.zip"));
    }

    @Test
    public void assertMatchesSchemaChecksTypesAndFields() {
        // DATA matches SCHEMA although nickname is never given.
        ElasticDocumentAssert.assertMatchesSchema(doc(DATA), SCHEMA);

        // The field at fault is named, not another type or a declared field the document lacks.
        assertFails("Type does not match at 'person.age': integer != keyword", () -> ElasticDocumentAssert.assertMatchesSchema(
                doc(ImmutableMap.of("name", "ada", "age", "old")),
                new SchemaConfig(ImmutableMap.of("person", ImmutableMap.of("name", "keyword", "age", "integer", "nickname", "keyword"),
                        "animal", ImmutableMap.of("legs", "integer")))));
        // A document whose type has no entry fails with the type named.
        assertFails("Schema for type 'person' is not defined.", () -> ElasticDocumentAssert.assertMatchesSchema(doc(DATA),
                new SchemaConfig(ImmutableMap.of("animal", ImmutableMap.of()))));
    }

    @Test
    public void validatorRejectsUndeclaredPathsAndWrongShapes() {
        ElasticValidator validator = new ElasticValidator(SCHEMA.getSchemas());
        ElasticDocument document = doc(DATA);
        // apply returns the very instance it was given when the document conforms.
        assertSame(document, validator.apply(document));

        // Nested keys are checked against the nested declarations, and the failure gives the full
        // dotted path.
        assertValidationFails("'person.address.street' is not declared", validator,
                doc(ImmutableMap.of("address", ImmutableMap.of("street", "main"))));
        // A map value where the schema declares a plain type is rejected.
        assertValidationFails("'person.name' holds an object, but is declared as text", validator,
                doc(ImmutableMap.of("name", ImmutableMap.of("first", "ada"))));
        // A plain value where the schema declares a nested map is rejected, with the value's type
        // named.
        assertValidationFails("'person.address' holds london of type string", validator, doc(ImmutableMap.of("address", "london")));
        // Every element of a list is checked against the list's declared type, so the 3 among
        // strings is caught.
        assertValidationFails("'person.tags' holds 3 of type integer, but is declared as keyword", validator,
                doc(ImmutableMap.of("tags", ImmutableList.of("x", 3))));
        // This document has empty data, and it fails on its missing schema before any data is
        // checked.
        assertValidationFails("No schema defined for type 'animal'", validator,
                ElasticDocument.Builder.create("zoo", "animal").build());
    }

    private static void assertValidationFails(String messagePart, ElasticValidator validator, ElasticDocument document) {
        ValidationException e = assertThrows(ValidationException.class, () -> validator.apply(document));
        assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
    }

    @Test
    public void schemaEqualityIsStricterThanSubset() {
        SchemaConfig base = SCHEMA;
        // Holds some of SCHEMA's fields with the same types, so it passes as a subset but not as
        // an equal.
        SchemaConfig subset = new SchemaConfig(ImmutableMap.of("person", ImmutableMap.of(
                "name", "text", "address", ImmutableMap.of("zip", "short"))));
        // copyOf gives an equal schema in a new map, so the check compares content.
        ElasticDocumentAssert.assertSchemaEquals(base, new SchemaConfig(ImmutableMap.copyOf(base.getSchemas())));
        ElasticDocumentAssert.assertSchemaSubset(base, subset);

        // Equality reports the first declared field that the other schema lacks, with its type.
        assertFails("Expected key was not found: person.age with type integer",
                () -> ElasticDocumentAssert.assertSchemaEquals(base, subset));
        // A subset may not add fields that the base lacks, including nested ones.
        assertFails("Unexpected key was found: person.address.street with type keyword",
                () -> ElasticDocumentAssert.assertSchemaSubset(base, new SchemaConfig(ImmutableMap.of("person", ImmutableMap.of(
                        "address", ImmutableMap.of("street", "keyword"))))));
        // A shared field must keep its type even in a subset.
        assertFails("Type does not match at 'person.age': integer != long",
                () -> ElasticDocumentAssert.assertSchemaSubset(base, new SchemaConfig(ImmutableMap.of("person", ImmutableMap.of("age", "long")))));
        assertFails("Unexpected type 'animal' was found.", () -> ElasticDocumentAssert.assertSchemaSubset(base,
                new SchemaConfig(ImmutableMap.of("animal", ImmutableMap.of()))));
        // An empty schema fails equality because it lacks the person type.
        assertFails("Expected type 'person' was not defined.", () -> ElasticDocumentAssert.assertSchemaEquals(base,
                new SchemaConfig(ImmutableMap.of())));
    }
}
