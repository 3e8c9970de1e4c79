package app.bank;

/**
 * One entry of the bank, city or branch lists: the name shown and the code sent back.
 */
public class BankItem {
    public final String name;
    public final String code;

    public BankItem(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
