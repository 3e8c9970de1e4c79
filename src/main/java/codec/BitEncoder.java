/*
 * Packs a list of MemberAdapter pairs into an a_2, 12 bits per value with the most significant bit
 * first, calling t at the offset of each 1 bit. Only the second value of the first pair is
 * written. Each later pair adds its first value and, if present, its second. Bits above the lowest
 * 12 of a value are ignored.
 */
package codec;

import L4.a_2;

import java.util.List;

abstract class BitEncoder {
    static a_2 encode(List segments) {
        // The length is 2n values minus 1 for the skipped first value, or minus 2 when the last
        // pair has no second value. For example, 3 full pairs give (6-1)*12 = 60 bits.
        a_2 bits = new a_2(

                // 12 bits per value; the last pair may lack its second value
                ((segments.size() << 1) - (((MemberAdapter) segments.get(segments.size() - 1)).getSecond() == null ? 2 : 1)) * 12);

        int offset = 0;
        int val = ((MemberAdapter) segments.get(0)).getSecond().getValue();
        // The first pair's first value is never written; only its second is encoded here.
        for (int i = 11; i >= 0; i--) {
            if ((val & (1 << i)) != 0)
                bits.t(offset);
            offset++;
        }
        for (int i = 1; i < segments.size(); i++) {
            MemberAdapter m = (MemberAdapter) segments.get(i);
            val = m.getFirst().getValue();
            for (int j = 11; j >= 0; j--) {
                if ((val & (1 << j)) != 0)
                    bits.t(offset);
                offset++;
            }
            if (m.getSecond() != null) {
                val = m.getSecond().getValue();
                for (int j = 11; j >= 0; j--) {
                    if ((val & (1 << j)) != 0)
                        bits.t(offset);
                    offset++;
                }
            }
        }

        return bits;
    }
}
