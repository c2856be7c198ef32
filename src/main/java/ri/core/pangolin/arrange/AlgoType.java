/*
 * Lists the layout algorithm kinds. Each constant overrides toString to give a readable label, so
 * ARRANGE1 prints as "Arrange1", and each trailing number matches the constant's ordinal.
 */
package ri.core.pangolin.arrange;

/** Possible types of layout algorithms.
*/
public enum AlgoType
{
   NONE               { public String toString() { return("None"); } },     //  0
   ARRANGE1           { public String toString() { return("Arrange1"); } }, //  1
   ARRANGE2           { public String toString() { return("Arrange2"); } }, //  2
   EXPAND             { public String toString() { return("Expand"); } },   //  3
   FIT                { public String toString() { return("Fit"); } };      //  4
   
}
