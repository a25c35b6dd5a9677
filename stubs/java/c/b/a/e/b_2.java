// Stand-in for an unidentified image-loading library (see c.b.a.d_2): the loader handle, paused
// with a() and resumed with b().
package c.b.a.e;

public class b_2 {
    public boolean paused = false;

    public void a() {
        paused = true;
    }

    public void b() {
        paused = false;
    }
}
