/*
 * Pairs a score with a source id, XMLTV id and list of programs.
 */
package unnamed

data class Candidate(
    val score: Int,
    val sourceId: String,
    val xmltvId: String,
    val programs: List<EpgItem>
)
