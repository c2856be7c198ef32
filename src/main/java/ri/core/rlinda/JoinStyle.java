package ri.core.rlinda;

/**
 * How BuildSql joins the rules: AUTO picks INNER_WHERE for one rule, else INNER_FROM.
 * INNER_WHERE lists the tables in FROM and the join equalities in WHERE; the FROM styles
 * write JOIN ... ON (LEFT JOIN for nullable rules).
 */
public enum JoinStyle {
    AUTO,
    INNER_WHERE,
    INNER_FROM,
    OUTER_FROM
}
