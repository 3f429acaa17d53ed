/*
 * Wraps an array of Crt certificates. It picks the current "IP" certificate and verifies its
 * issuer chain up to a self-issued root. The constructor clears CN on every non-"IP" entry, so
 * Find matches only "IP" entries. CheckCA recursively verifies each certificate against its
 * issuer's y and records the root. The visited flags make each certificate be checked once across
 * all calls.
 */
package my.Vega;

public class CAcache
{
	private Vega VS;
	private Crt crts[];
	private int count;
	private boolean visited[];
	private int Root, Cur;

	protected CAcache( Vega v, Crt crts[] ) throws Verr {
		VtDt t = new VtDt();
		t.GetDate();

		VS = v;
		this.crts = crts;
		count = crts.length;
		visited = new boolean[count];
		Root = Cur = -1;

		// maxKN starts at 0, so only an entry with KN above 0 can be chosen. It must also satisfy
		// Db <= today <= De and Di > today. Ties keep the earlier index.
		for( int i = 0, maxKN = 0; i < count; i++ ) {
			visited[i] = false;
			String s = TConv.B2Strsp( this.crts[i].Id, 0, 8 );
			if( s.compareTo( "IP      " ) != 0 ) {
				this.crts[i].CN = 0;
				continue;
			}
			if( this.crts[i].KN > maxKN &&
				this.crts[i].Db.Cmp( t ) <= 0 &&
				this.crts[i].De.Cmp( t ) >= 0 &&
				this.crts[i].Di.Cmp( t ) > 0 ) {
				maxKN = this.crts[i].KN;
				Cur = i;
			}
		}
		if( Cur >= 0 )
			CheckCA( Cur );
	}

	private int Find( int NN ) throws Verr {
		for( int i = 0; i < count; i++ )
			if( crts[i].CN == NN )
				return i;
		Verr.Err( Verr.V_NOT_CRT );
		return -1;
	}

	private void CheckCA( int i ) throws Verr {
		if( visited[i] )
			return;
		int issuer;
		// A certificate whose CN equals its issuer's CN is the root. It is checked against its own
		// y, and the recursion stops because it is then marked visited.
		if( crts[i].CN == crts[i].SB.CN )
			issuer = Root = i;
		else
			issuer = Find( crts[i].SB.CN );
		crts[i].Chk( crts[issuer].y, VS );
		visited[i] = true;
		CheckCA( issuer );
	}

	/**
	 * Verifies the chain of c's issuer first, then c itself against that issuer's y.
	 */
	protected void CheckCrt( Crt c ) throws Verr {
		int i = Find( c.SB.CN );
		CheckCA( i );
		c.Chk( crts[i].y, VS );
	}

	protected Crt GetCur() throws Verr {
		if( Cur >= 0 )
			return crts[Cur];
		Verr.Err( Verr.V_NOT_NEWADM );
		return null;
	}

	protected Crt GetRoot() throws Verr {
		if( Root >= 0 )
			return crts[Root];
		Verr.Err( Verr.V_NOT_CRT );
		return null;
	}
}
