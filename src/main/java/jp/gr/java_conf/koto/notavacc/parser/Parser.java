/*
 * Reads the grammar file as UTF-8, hands its text to Original.read, and checks the definitions it
 * returns in two passes. The first pass fills a Root in file order, reports names defined twice,
 * and gathers every expression of every type and alias body. The second runs only once all names
 * are known, so forward references work, and reports identifiers that name nothing or name an
 * abstract type.
 */
package jp.gr.java_conf.koto.notavacc.parser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.gr.java_conf.koto.notavacc.Environment;
import jp.gr.java_conf.koto.notavacc.Main;
import jp.gr.java_conf.koto.notavacc.Module;

/**
 * Reads a grammar file and checks its names.
 */
public final class Parser extends Module {
    public Parser(Environment environment) {
        super(environment);
    }

    /**
     * The definitions of a grammar, checked.
     */
    public static class Root {
        /**
         * Keyed by identifier image; a repeated name keeps the later definition, so lookups
         * resolve to the last one written.
         */
        private final Map nameToDefinition = new LinkedHashMap();
        /**
         * Holds TypeDefinition objects; a token reservation goes into neither list, only into the
         * map.
         */
        private final List typeDefinitions = new ArrayList();
        private final List aliasDefinitions = new ArrayList();

        /**
         * In file order, abstract types included.
         */
        public List typeDefinitions() {
            return typeDefinitions;
        }

        public List aliasDefinitions() {
            return aliasDefinitions;
        }

        /**
         * Returns null for a name that is not defined.
         */
        public Original.Definition getDefinition(Original.Name name) {
            return (Original.Definition)nameToDefinition.get(name.identifier().getImage());
        }

        public String getCanonicalName(Original.Definition definition) {
            return definition.identifier().getImage();
        }

        /**
         * Whether the alias's expression has a $label label anywhere inside it.
         */
        public boolean hasExplicitParameterLabel(Original.AliasDefinition definition) {
            // Looks only through this alias's own tree; the definitions it names are not followed.
            List expressions = new ArrayList();
            collect(definition.expression(), expressions);
            Iterator iterator = expressions.iterator();
            while (iterator.hasNext()) {
                Object expression = iterator.next();
                if (expression instanceof Original.LabeledExpression
                    && ((Original.LabeledExpression)expression).label().getImage()
                    .equals("$label")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reports every mistake found, then stops the run with logger.fatal() if there was any.
     */
    public Root parse(File file) {
        String text = null;
        try {
            text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            // A file that cannot be read stops the run at once, before any grammar check.
            logger.fatal(file, "cannot read the file: {0}", e);
        }
        Root root = new Root();
        List expressions = new ArrayList();
        // A syntax error ends the run inside read(), so the checks below see only a complete tree.
        Iterator iterator = Original.read(text, Main.getFileName(file), logger).iterator();
        while (iterator.hasNext()) {
            Original.Definition definition = (Original.Definition)iterator.next();
            Original.Token identifier = definition.identifier();
            // The second definition is the one reported, and both are still added to the lists
            // below.
            if (root.nameToDefinition.containsKey(identifier.getImage())) {
                logger.error("{0} is defined twice.", identifier);
            }
            root.nameToDefinition.put(identifier.getImage(), definition);
            if (definition instanceof Original.TypeDefinition) {
                root.typeDefinitions.add(definition);
                // An abstract type has a null expression, which collect() skips.
                collect(((Original.TypeDefinition)definition).expression(), expressions);
            } else if (definition instanceof Original.AliasDefinition) {
                root.aliasDefinitions.add(definition);
                collect(((Original.AliasDefinition)definition).expression(), expressions);
            }
        }

        iterator = expressions.iterator();
        while (iterator.hasNext()) {
            Object expression = iterator.next();
            // Only identifiers refer to definitions; strings and labels are not checked here.
            if (expression instanceof Original.IdentifierExpression) {
                Original.Name name = ((Original.IdentifierExpression)expression).name();
                Original.Definition definition = root.getDefinition(name);
                // Only a missing name or an abstract type is an error; a token reservation, alias
                // or non-abstract type may be named.
                if (definition == null) {
                    logger.error("{0} is not defined.", name.identifier());
                } else if (definition instanceof Original.TypeDefinition
                           && ((Original.TypeDefinition)definition).abstractKeyword() != null) {
                    logger.error("{0} is an abstract type, which has no rule to use here.",
                                 name.identifier());
                }
            }
        }

        // Covers the duplicate, undefined and abstract errors above, so one file can report
        // several before stopping.
        if (logger.hasError()) {
            logger.fatal();
        }
        return root;
    }

    /**
     * Adds the expression and every expression inside it to the list. A null expression adds
     * nothing.
     */
    private static void collect(Original.Expression expression, List result) {
        if (expression == null) {
            return;
        }
        // Preorder: each node comes before its operands, left to right.
        result.add(expression);
        // Strings and identifiers keep this empty list, which ends the recursion.
        List operands = new ArrayList();
        if (expression instanceof Original.SelectiveExpression) {
            // The node's own list is used; it is only iterated here.
            operands = ((Original.SelectiveExpression)expression).operands();
        } else if (expression instanceof Original.SequentialExpression) {
            operands = ((Original.SequentialExpression)expression).operands();
        } else if (expression instanceof Original.StarExpression) {
            operands.add(((Original.StarExpression)expression).operand());
        } else if (expression instanceof Original.RestrictorExpression) {
            operands.add(((Original.RestrictorExpression)expression).operand());
        } else if (expression instanceof Original.EmbedExpression) {
            operands.add(((Original.EmbedExpression)expression).operand());
        } else if (expression instanceof Original.LabeledExpression) {
            operands.add(((Original.LabeledExpression)expression).operand());
        } else if (expression instanceof Original.TagExpression) {
            operands.add(((Original.TagExpression)expression).operand());
        }
        Iterator iterator = operands.iterator();
        while (iterator.hasNext()) {
            collect((Original.Expression)iterator.next(), result);
        }
    }
}
