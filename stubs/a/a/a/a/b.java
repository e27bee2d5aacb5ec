// Stand-in for an obfuscated third-party script interpreter (package a.a.a.a, no registry serves it):
// the error its run and function calls throw.
package a.a.a.a;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
