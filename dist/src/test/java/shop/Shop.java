package shop;

/** The application TracingTest traces: shop.* is on the white list, shop.Audit on the black list. */
public class Shop {
    /** With an argument it prices one item for each "call" line of its input, until "stop". */
    public static void main(String[] args) throws java.io.IOException {
        if (args.length > 0) {
            System.out.println("shop open");
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
                System.out.println("priced " + price(1));
            }
            return;
        }
        int total = 0;
        for (int i = 0; i < 2; i++) {
            total += price(i);
        }
        try {
            stock(0);
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
        System.out.println("total " + total);
    }

    static int price(int i) {
        Audit.note(i);
        return 10 + i;
    }

    static void stock(int n) {
        if (n == 0) {
            throw new IllegalStateException("out of stock");
        }
    }
}

class Audit {
    static void note(int i) {
        System.out.println("audit " + i);
    }
}
