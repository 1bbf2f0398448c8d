package bririnor.isentech.com.bririnor.util;

public class Signer {
    private static b.a.a.a.b_2 codec;

    public static int sign(String auth, String desc) {
        if (codec == null) codec = initCodec();
        return Codec.compare(Codec.encode(auth, codec), Codec.encode(desc, codec));
    }

    private static b.a.a.a.b_2 initCodec() {
        codec = new b.a.a.a.b_2();
        codec.a(b.a.a.a.c_2.b);
        return codec;
    }
}
