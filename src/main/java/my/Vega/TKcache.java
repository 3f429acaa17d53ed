package my.Vega;

public class TKcache {
    private SKmem   kmem;   // инициализация при создании
    private Vega    vega;
    
    private int     Key[]=new int[8]; // временный ключ
    private byte    packet[]=new byte[44];

    public TKcache(SKmem kmem, Vega vega) throws Verr {
        this.kmem=kmem;
        this.vega=vega;

        Refresh();
    }
    
    private static int GetCRC(byte B[],int i, int l){
        int	result[]=new int[4];

        HashMD4.GetMD4(result,B,i,l,0);
        return result[0];
    }
    
    // Функция CRYPT выполняет зашифрование открытой строки
    // В результирующей строке поле <CRC> вычисляется как "GetCRC(<открытые данные>)"
    public static void Crypt(Gst pgst,byte destB[],byte destB_[],int l,int IV)// encrypt into buffer and conv CRC
    {
            TConv.I2B(destB,4,GetCRC(destB_,0,l));	// generate CRC

            TConv.I2B(destB,24,IV);

            int  ip;

            // NO AUTOPADDING - tail shorter than 8 bytes stays unencrypted
            for(ip=72,
                TConv.B2B(destB,ip,destB_,0,l);
                l>=8;
                l-=8,ip+=8) 
            {
                pgst.GstC(destB,ip);		// encrypt bufer
            }		

            TConv.I2B(destB,0,GetCRC(destB,4,ip-4));	// CRC of encrypted message
            TConv.I2B(destB,24,IV+100);
    }

    public static void Crypt(Gst pgst,byte destB[],int i,int l,int IV) {
        TConv.I2B(destB,4,GetCRC(destB,i,l));	// generate CRC

        TConv.I2B(destB,24,IV);

        int ip=72;

        // NO AUTOPADDING - tail shorter than 8 bytes stays unencrypted
        for(;l>=8;l-=8,ip+=8) {
            pgst.GstC(destB,ip);		// encrypt bufer
        }		

        TConv.I2B(destB,0,GetCRC(destB,4,ip-4));	// CRC of encrypted message
        TConv.I2B(destB,24,IV+100);
    }
    
    
    // Функция DECRYPT выполняет расшифрование строки результата на месте.
    // При chk после расшифрованных блоков должны остаться 4 байта CRC
    public static boolean   Decrypt(Gst pgst,byte destB[]){ // one pass for all message
        return Decrypt(pgst,destB,destB.length-16,0,true);
    }

    public static boolean   Decrypt(Gst pgst,byte destB[],int l,int ip,boolean chk) {// one pass for all message
        for(;l>=8;l-=8,ip+=8)
            pgst.GstCD(destB,ip);		// decrypt bufer

        if(!chk)
            return true;

        if(l!=4)
            return false;

        return TConv.B2I(destB,ip)==GetCRC(destB,0,ip);
    }

    // создание временного ключа на стороне клиента
    // и инициализация всех структур связи
    private void Refresh() throws Verr{
        vega.ChkDate();
        
        vega.EW.GetRnd(Key,8);	// get independent key word

        if(kmem.CN==0)
            Verr.Err(Verr.V_SK_NOT_LOAD);

        Crt	cert=vega.CCacheById.Get(vega.CSid);
        if(cert==null)
            Verr.Err(Verr.V_NOT_CRT);

        TConv.I2B(packet,0,kmem.CN);		// put CN from own key
        TConv.I2B(packet,4,cert.CN);	// put CN to packet to be encrypted
        TConv.I2B(packet,12,Key,8);		// place temp key

        TConv.I2B(packet,8,GetCRC(packet,12,32));

        Gst	gst=new Gst(vega.EW.GetDHkey(cert.y,kmem.x),vega.MT);

        gst.GstA(packet,12);	// encrypt 4 8-blocks of text
        gst.GstA(packet,20);
        gst.GstA(packet,28);
        gst.GstA(packet,36);
    }
    
    public  synchronized Gst Get(byte destB[],boolean ensrf) throws Verr{
        int	IV[]=new int[2];
        vega.EW.GetRnd(IV,2);

        if(ensrf)
            Refresh();

        TConv.I2B(destB,8,IV,2);
        TConv.B2B(destB,16,kmem.Id,0,8);
        TConv.B2B(destB,28,packet,0,packet.length);

        return new Gst(Key,IV,vega.MT);
    }
}
