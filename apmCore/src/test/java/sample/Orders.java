package sample;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/** An application class for the transformer tests: branches, loops, handlers, wide arguments. */
public class Orders {
    private final String shop;

    public Orders(String shop) {
        this.shop = shop;
    }

    public static long total(long base, int count, double extra) {
        return base + count + (long) extra;
    }

    public Object pick(int n, String label) {
        List<String> r = n > 0 ? new ArrayList<String>() : new LinkedList<String>();
        for (int i = 0; i < n; i++) {
            try {
                if (i == 2) {
                    throw new IllegalStateException(label);
                }
            } catch (IllegalStateException e) {
                return new HashSet<String>(r);
            }
            r.add(shop);
        }
        return r;
    }

    public void cancel(String why) {
        throw new IllegalArgumentException(why);
    }
}
