/*
 * Spells out a money amount written as digits with a two-digit fraction, in Ukrainian (flUa 0) or
 * Russian (flUa 1). D2W splits the integer part into groups of three digits from the right and
 * spells each group from the hundreds, teens, tens and units tables. It then adds the unit name or
 * the thousand, million, billion or trillion word, in the form chosen by the group's last digit.
 * The fraction stays as digits, followed by Nm[3].
 */
package my.Vega;

public class d_to_w {
static final String Nm0[] = {"нуль", "ноль"};
static final String Nm1[][] = {
{"один",    "два",  "три",  "чотири", "п'ять", "шість",  "сім", "вісім", "дев'ять"},
{"один",    "два",  "три",  "четыре", "пять",  "шесть",   "семь", "восемь", "девять"}
};
static final String Nm1w[][] = { {"одна","дві"}, {"одна","две"} }; // for chick
static final String Nm11[][] = {
{"одинадцять", "дванадцять", "тринадцять",    "чотирнадцять", "п'ятнадцять",  "шістнадцять", "сімнадцять", "вісімнадцять", "дев'ятнадцять"},
{"одиннадцать", "двенадцать","тринадцать",     "четырнадцять",  "пятнадцать",   "шестнадцать", "семнадцать", "восемнадцать",  "девятнадцать"}
};
static final String Nm10[][] = {
{"десять",  "двадцять",   "тридцять",       "сорок",         "п'ятдесят",   "шістдесят", "сімдесят", "вісімдесят",  "дев'яносто"},
{"десять",  "двадцать",   "тридцать",       "сорок",         "пятьдесят",    "шестьдесят", "семьдесят", "восемьдесят",   "девяносто"}
};

static final String Nm100[][] = {
{"сто",        "двісті",     "триста",        "чотириста",     "п'ятсот",      "шістсот", "сімсот", "вісімсот",  "дев'ятсот"},
{"сто",        "двести",     "триста",        "четыреста",     "пятьсот",      "шестьсот","семьсот","восемьсот",  "девятьсот"}
};

static final String NmPow[][][] = { 
{{"тисяча", "тисячі", "тисяч"}, {"тысяча", "тысячи", "тысяч"}},
{{"мільйон", "мільйони", "мільйонів"},{"миллион", "миллиона", "миллионов"}},
{{"мільярд", "мільярди", "мільярдів"},{"миллиард", "миллиарда", "миллиардов"}},
{{"трільйон", "трільйони", "трільйонів"},{"триллион", "триллиона", "триллионов"}},
};

/**
 * Indexes 0 to 2 are read as the forms for one, few and many, and index 3 as the name of the
 * fraction unit.
 */
static final String NmGrn[] = {"грн.", "грн.", "грн.", "коп."};

/**
 * A word ending in а or я counts as feminine, which picks the Nm1w forms for 1 and 2.
 */
static boolean GetSex(String name) {
int k = name.length();
if (k == 0) return false;
char c = name.charAt(k-1);
return (c == 'а') || (c == 'я');
}

public static String D2W(String sDig,int flUa, ValName vn) //flUa=0->ua,1->ru
{
 sDig=sDig.trim(); int l = sDig.length() -3; flUa  &= 1;
// l is the length of the integer part, taking the separator as third from the end; 1 to 15 integer
// digits are accepted, up to the trillion group.
if ((l < 1) || (l > 15)) return "";
char c = sDig.charAt(l); if ((c != ',') && (c != '.')) return "";
String[] Nm = (vn == null)? NmGrn: vn.Nm[flUa];
String res = ""; String s = sDig.substring(0,l);
if (!TConv.ChkNum(s)) return "";
String c2 = sDig.substring(l +1);    // c2 is the two-digit tail
if (!TConv.ChkNum(c2)) return "";
// A zero integer part is spelled here, and l is set to 0 so the loop is skipped.
if ((l == 1) && (s.charAt(0) == '0')) {res = Nm0[flUa]+" "+Nm[2]+" "; l = 0;}
int kPow = -1;
while (l > 0) {
  l -= 3;
  String seg;
	if (l <= 0) seg = s;
  else {seg = s.substring(l); s = s.substring(0, l);}
  boolean chick;
  String rPow[];
  if (kPow < 0) {rPow = Nm; chick = (vn == null)? true: GetSex(rPow[0]);}
  else { rPow = NmPow[kPow][flUa]; chick = GetSex(rPow[0]); }
  int k = TConv.dec2I(seg,0,seg.length());
  String rst = "";
  if (k >= 100) {rst = Nm100[flUa][k/100 -1]+" "; k %= 100;}
  if ((k > 10) && (k < 20)) {rst = rst+Nm11[flUa][k-11]+" ";}
  else
  {
    if ((k == 10) || (k>=20)) {rst = rst+Nm10[flUa][k/10 -1]+" "; k %= 10;}
    if (k > 2) {rst = rst+Nm1[flUa][k-1]+" ";}
    else if (k > 0) {rst = rst+ (chick ? Nm1w[flUa][k-1]: Nm1[flUa][k-1])+" ";}
  }
  // For 21 the tens step leaves k=1 and the singular form; 2 to 4 take index 1, and teens and 0
  // take index 2. For 1234.56 in Ukrainian, group 234 ends with k=4 and takes грн., then group 1
  // gives одна тисяча.
  switch (k) {case 1: k = 0; break; case 2: case 3: case 4: k = 1; break;
  default: k = 2;}
  // an all-zero group of thousands, millions etc. is not named
  if ((kPow < 0) || (rst.length() > 0)) res = rst + rPow[k] + " " + res;
  kPow++;
}
return res+c2+" "+Nm[3];
}

/**
 * Both currency arguments are ignored, and with a null ValName the hryvnia names are used; flUa
 * true selects Ukrainian.
 */
public static String d_to_w_X(String sDig,boolean flUa,String currencyUa,String currencyRus) 
{return D2W(sDig, (!flUa)?1:0, null);}
}
