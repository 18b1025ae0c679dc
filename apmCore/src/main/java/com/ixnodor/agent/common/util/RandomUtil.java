/*
 * Supplies cheap pseudo-random numbers: a nanoTime-based value bounded by a caller limit, and a
 * per-thread Random used for about one-in-nine sampling.
 */
package com.ixnodor.agent.common.util;

import java.util.Random;

public class RandomUtil {
    public static final long C = 1;
    public static final long A = 48271;
    
    public static int nextInt(int number){
        // The product may overflow long; the remainder is below number in size before abs, so
        // number must not be zero.
        return Math.abs(new Long((A * System.nanoTime() + C) % number).intValue());
    }
    
    public static ThreadLocal<Random> random = new ThreadLocal<Random>() {
        @Override
        public Random initialValue() {
            Random r = new Random();
            return r;
        }
    };
    
    public static boolean isTrace(){
        int r = random.get().nextInt(100);
        // nextInt(100) gives 0 to 99 and 0 to 10 pass, so about 11 in 100 calls return true.
        if(r<=10){
            return true;
        }
        return false;
    }
}
