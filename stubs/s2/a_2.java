/*
 * Stand-in for the Kotlin function type () -> R that ModelAssetLoader implements under its shrunk
 * name.
 */
package s2;

public interface a_2 {
    Object loadModel();
}
