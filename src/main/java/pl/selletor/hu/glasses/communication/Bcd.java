package pl.selletor.hu.glasses.communication;

// BCD === Binary-Coded Decimal

//binary-coded decimal (BCD) is a way to encode each digit of a decimal number
//using a binary representation and to handle each digit separately. The BCD
//encoding of a number is the concatenation of the BCD encoding of its digits.
//In the packed variant, each byte can represent any number in the range
//[0,99]. In the unpacked variant, each byte can
//represent digits only in the range [0,9]

public class Bcd
{
	/**
	 * Packed BCD to decimal. For example, 0x42 (66) gives 4*10+2 = 42. Each nibble must be 0..9.
	 */
	public static int bcdToDec8(int bcd)
	{
		return (bcd / 16 * 10 + bcd % 16);
	}

	/**
	 * Decimal 0..99 to packed BCD. For example, 42 gives 4*16+2 = 66, which is 0x42.
	 */
	public static int decToBcd8(int dec)
	{
		return (dec / 10 * 16 + dec % 10);
	}	
};
