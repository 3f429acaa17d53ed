package my.Vega;

// ключ в памяти
public class SKmem
{
    public TKcache TK = null;  // ключевой кэш для данных ключа
    protected VtDt Db = new VtDt();
    protected VtDt De = new VtDt();
    protected byte Id[] = new byte[8];
    
    protected int x[] = new int[8];
    protected int xa[] = new int[8];
    protected int CN = 0;
    
    protected SKmem()
    {
    }
}
