/*
 * Common contract for fixed-size records serialized into byte buffers at an offset.
 */
package my.Vega;

public interface Struct
{
    int ErrC();
    void Save(byte B[], int pos);
    void Load(byte B[], int pos);
    int Size();
}
