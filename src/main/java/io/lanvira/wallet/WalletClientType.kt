/*
 * Lists known wallet clients. Each has a fixed text value that toString returns instead of the
 * constant name, and the values are mostly lowercase snake_case.
 */
package io.lanvira.wallet

enum class WalletClientType(private val rawValue: String) {
    Other("other"),
    Lanvira("lanvira"),
    CoinbaseWallet("coinbase_wallet"),
    Metamask("metamask"),
    Trust("trust"),
    Safe("safe"),
    Rainbow("rainbow"),
    Uniswap("uniswap"),
    Zerion("zerion"),
    Argent("argent"),
    Spot("spot"),
    Omni("omni"),
    Cryptocom("cryptocom"),
    Blockchain("blockchain"),
    Safepal("safepal"),
    Bitkeep("bitkeep"),
    Zengo("zengo"),
    /**
     * The raw value keeps camelCase "oneInch", unlike the snake_case form used by other multi-word
     * entries.
     */
    OneInch("oneInch"),
    Binance("binance"),
    Exodus("exodus"),
    MewWallet("mew_wallet"),
    Alphawallet("alphawallet"),
    KeyringPro("keyring_pro"),
    Mathwallet("mathwallet"),
    Unstoppable("unstoppable"),
    Obvious("obvious"),
    Ambire("ambire"),
    InternetMoneyWallet("internet_money_wallet"),
    Coin98("coin98"),
    AbcWallet("abc_wallet"),
    ArculusWallet("arculus_wallet"),
    Haha("haha"),
    ClingWallet("cling_wallet"),
    Broearn("broearn"),
    Copiosa("copiosa"),
    BurritoWallet("burrito_wallet"),
    EnjinWallet("enjin_wallet"),
    PlasmaWallet("plasma_wallet"),
    Avacus("avacus"),
    Bee("bee"),
    Pitaka("pitaka"),
    Pltwallet("pltwallet"),
    Minerva("minerva"),
    Kryptogo("kryptogo"),
    Prema("prema"),
    Slingshot("slingshot"),
    Kriptonio("kriptonio"),
    Timeless("timeless"),
    Secux("secux"),
    Bitizen("bitizen"),
    Blocto("blocto"),
    Safemoon("safemoon");

    /**
     * String templates therefore print values like "coinbase_wallet", while the name property
     * still gives "CoinbaseWallet".
     */
    override fun toString(): String {
        return rawValue
    }
}
