package my.Vega;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Генератор случайных байтов.
 */
public class RandByte {
    
    private Random random;
    
    /** Creates a new instance of RandByte */
    public RandByte() {
        random = new SecureRandom();
    }
    
    /**
     * Формирование однобайтового псевдослучайного числа.
     */
    public byte Get()
    {
        return (byte) (random.nextInt() & 255);
    }
    
}
