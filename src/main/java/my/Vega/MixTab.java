package my.Vega;

public class MixTab
{
    protected byte[][] T;

    protected MixTab(){
        T = new byte[4][256];
    }

    protected MixTab(byte[] Ofset){
        T = new byte[4][256];
        LoadMT(Ofset);
    }

    // Each entry joins the high nibble of the row byte with the low nibble of the column byte
    protected void LoadMT(byte[] Ofset)
    {
        // Ofset needs 64 bytes, 16 per table. Row byte 0xAB and column byte 0xCD give 0xAD.
        int k = 0;
        int k_ = 0;
        for(int i=0; i<4; i++)
        {
            k=0;
            for(int j=0; j<16; j++)
            {
    	        for(int q=0; q<16; q++ ,k++)
                {
        	        T[i][k] = (byte)((Ofset[k_+j]&0xF0)|(Ofset[k_+q]&0xF));
    	        }
            }
            k_+=16;
        }
    }
}
