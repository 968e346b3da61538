/*
 * Returns a new gq4 as fq4 per call; SidebarRow keeps one.
 */
package unnamed;

public abstract class kl2 {
    public static final fq4 a() {
        return new gq4();
    }
}
