/* Stand-in for the host node API (no registry serves it): resolves date-math index names such as <logs-{now/d}> against today's UTC date. */
package io.skylite.core.cluster.metadata;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexNameExpressionResolver {
    private static final Pattern DATE_MATH = Pattern.compile("\\{now/d(?:\\{([^}]*)\\})?\\}");

    public String resolveDateMathExpression(String expression) {
        if (expression == null || !expression.startsWith("<") || !expression.endsWith(">")) {
            return expression;
        }
        String inner = expression.substring(1, expression.length() - 1);
        Matcher m = DATE_MATH.matcher(inner);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String format = m.group(1) == null ? "yyyy.MM.dd" : m.group(1);
            m.appendReplacement(out, LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(format)));
        }
        m.appendTail(out);
        return out.toString();
    }
}
