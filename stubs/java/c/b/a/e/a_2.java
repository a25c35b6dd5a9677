// Stand-in for an unidentified image-loading library (see c.b.a.d_2): its configuration and the
// builder that sets the share of memory its cache may take.
package c.b.a.e;

public class a_2 {
    public final float memoryShare;

    a_2(float memoryShare) {
        this.memoryShare = memoryShare;
    }

    public static class b_2 {
        private float memoryShare = 0.25F;

        public b_2 b(float share) {
            memoryShare = share;
            return this;
        }

        public a_2 a() {
            return new a_2(memoryShare);
        }
    }
}
