/*
 * Maps each supported chain value to a static description of that network, built fresh on every
 * call: numeric chain id, display name, network key, native currency, RPC endpoints, block
 * explorers, an optional multicall3 contract and a testnet flag. A single extension function does
 * this by matching the receiver and calling the EthereumChainInfo constructor with literal values.
 * Nothing is read from disk or network, and no state is shared between calls, so callers can
 * invoke it in any order. Optional slots a chain leaves out fall back to whatever defaults the
 * constructors declare.
 */
package io.lanvira.wallet.ethereum

/**
 * Pure lookup with no side effects. Every call builds a new EthereumChainInfo and new nested
 * RpcUrls, BlockExplorers and Contracts objects, so callers that compare results by identity get
 * different objects each time. For example, EthereumChain.Polygon.chainInfo() yields chainId 137,
 * network "matic" and a MATIC currency. Because the function is internal, only code in the same
 * module can call it.
 */
internal fun EthereumChain.SupportedEthereumChain.chainInfo(): EthereumChainInfo {
    // The when is used as the return value and has no else branch, so Kotlin requires it to cover
    // every SupportedEthereumChain case. Adding a new supported chain therefore fails to compile
    // until a branch is added here, rather than failing at run time.
    return when (this) {
        EthereumChain.Mainnet -> EthereumChainInfo(
            chainId = 1,
            name = "Ethereum",
            network = "homestead",
            nativeCurrency = NativeCurrency("Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://cloudflare-eth.com")),
                default = RpcUrl(listOf("https://cloudflare-eth.com")),
                alchemy = RpcUrl(
                    urls = listOf("https://eth-mainnet.g.alchemy.com/v2"),
                    websockets = listOf("wss://eth-mainnet.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    listOf("https://mainnet.infura.io/v3"),
                    listOf("wss://mainnet.infura.io/ws/v3"),
                ),
                lanvira = RpcUrl(listOf("https://mainnet.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://etherscan.io"),
                etherscan = BlockExplorer("Etherscan", "https://etherscan.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 14353601,
                )
            ),
        )

        // Sepolia is one of seven branches that pass testnet = true; the others are BaseGoerli,
        // BaseSepolia, CeloAlfajores, LineaTestnet, PolygonMumbai and ArbitrumGoerli. Its currency
        // symbol is "SEP", so code that shows a balance from this info will label it SEP rather
        // than ETH.
        EthereumChain.Sepolia -> EthereumChainInfo(
            chainId = 11155111,
            name = "Sepolia",
            network = "sepolia",
            nativeCurrency = NativeCurrency("Sepolia Ether", "SEP", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://rpc.sepolia.org")),
                default = RpcUrl(listOf("https://rpc.sepolia.org")),
                alchemy = RpcUrl(
                    urls = listOf("https://eth-sepolia.g.alchemy.com/v2"),
                    websockets = listOf("wss://eth-sepolia.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    listOf("https://sepolia.infura.io/v3"),
                    listOf("wss://sepolia.infura.io/ws/v3"),
                ),
                lanvira = RpcUrl(listOf("https://sepolia.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://sepolia.etherscan.io"),
                etherscan = BlockExplorer("Etherscan", "https://sepolia.etherscan.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 6507670,
                )
            ),
            testnet = true,
        )

        // Goerli has no lanvira RPC entry and does not pass testnet, so it takes the constructor's
        // default for that flag.
        EthereumChain.Goerli -> EthereumChainInfo(
            chainId = 5,
            name = "Goerli",
            network = "goerli",
            nativeCurrency = NativeCurrency("Goerli Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://rpc.ankr.com/eth_goerli")),
                default = RpcUrl(listOf("https://rpc.ankr.com/eth_goerli")),
                alchemy = RpcUrl(
                    urls = listOf("https://eth-goerli.g.alchemy.com/v2"),
                    websockets = listOf("wss://eth-goerli.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://goerli.infura.io/v3"),
                    websockets = listOf("wss://goerli.infura.io/ws/v3"),
                ),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://goerli.etherscan.io"),
                etherscan = BlockExplorer("Etherscan", "https://goerli.etherscan.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 6507670,
                )
            ),
        )

        // Base lists only the public, default and lanvira RPC slots. Its explorers set only default,
        // so etherscan keeps the constructor's default.
        EthereumChain.Base -> EthereumChainInfo(
            chainId = 8453,
            name = "Base",
            network = "base",
            nativeCurrency = NativeCurrency("Base", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://mainnet.base.org")),
                default = RpcUrl(listOf("https://mainnet.base.org")),
                lanvira = RpcUrl(listOf("https://base-mainnet.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Basescout", "https://base.blockscout.com")
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 5022
                )
            ),
        )

        // Only the public and default RPC slots are set, so alchemy, infura and lanvira take the
        // RpcUrls constructor defaults. Both explorer slots point at the same Basescan URL. A
        // caller that asks for a lanvira endpoint on this chain gets whatever that default is, not
        // a URL.
        EthereumChain.BaseGoerli -> EthereumChainInfo(
            chainId = 84531,
            name = "Base Goerli",
            network = "base-goerli",
            nativeCurrency = NativeCurrency("Base Goerli", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://goerli.base.org")),
                default = RpcUrl(listOf("https://goerli.base.org")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Basescan", "https://goerli.basescan.org"),
                etherscan = BlockExplorer("Basescan", "https://goerli.basescan.org"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 1376988
                )
            ),
            testnet = true,
        )

        // The default and etherscan explorer slots name different services here, BaseScan and
        // Blockscout, so the result depends on which slot the caller reads. The default URL ends
        // with a slash while the etherscan one does not. Explorer URLs for CeloAlfajores and
        // ArbitrumGoerli also end with a slash, so code that appends a path should accept both
        // forms.
        EthereumChain.BaseSepolia -> EthereumChainInfo(
            chainId = 84532,
            name = "Base Sepolia",
            network = "base-sepolia",
            nativeCurrency = NativeCurrency("Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://sepolia.base.org")),
                default = RpcUrl(listOf("https://sepolia.base.org")),
                lanvira = RpcUrl(listOf("https://base-sepolia.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("BaseScan", "https://sepolia.basescan.org/"),
                etherscan = BlockExplorer("Blockscout", "https://base-sepolia.blockscout.com"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 1059647
                )
            ),
            testnet = true,
        )

        // The display name "OP Mainnet" differs from the network key "optimism", so lookups by key
        // and labels shown to users must read different fields. As with BaseSepolia, the default
        // and etherscan explorer slots hold different explorers. No testnet argument is passed, so
        // the constructor default applies.
        EthereumChain.Optimism -> EthereumChainInfo(
            chainId = 10,
            name = "OP Mainnet",
            network = "optimism",
            nativeCurrency = NativeCurrency("Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://mainnet.optimism.io")),
                default = RpcUrl(listOf("https://mainnet.optimism.io")),
                alchemy = RpcUrl(
                    urls = listOf("https://opt-mainnet.g.alchemy.com/v2"),
                    websockets = listOf("wss://opt-mainnet.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://optimism-mainnet.infura.io/v3"),
                    websockets = listOf("wss://optimism-mainnet.infura.io/ws/v3"),
                ),
                lanvira = RpcUrl(listOf("https://optimism-mainnet.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://optimistic.etherscan.io"),
                etherscan = BlockExplorer("Optimism BlockExplorer", "https://BlockExplorer.optimism.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 4286263
                )
            ),
        )

        // The network key is "matic" and the currency name and symbol are both "MATIC". Like
        // Mainnet and Arbitrum, all five RPC slots are set, each with a distinct host. The
        // multicall3 blockCreated value is 25770160; PolygonMumbai passes the same number.
        EthereumChain.Polygon -> EthereumChainInfo(
            chainId = 137,
            name = "Polygon",
            network = "matic",
            nativeCurrency = NativeCurrency("MATIC", "MATIC", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://polygon-rpc.com")),
                default = RpcUrl(listOf("https://polygon-rpc.com")),
                alchemy = RpcUrl(
                    urls = listOf("https://polygon-mainnet.g.alchemy.com/v2"),
                    websockets = listOf("wss://polygon-mainnet.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://polygon-mainnet.infura.io/v3"),
                    websockets = listOf("wss://polygon-mainnet.infura.io/ws/v3"),
                ),
                lanvira = RpcUrl(listOf("https://polygon-mainnet.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("PolygonScan", "https://polygonscan.com"),
                etherscan = BlockExplorer("PolygonScan", "https://polygonscan.com"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 25770160
                )
            ),
        )

        // This is one of two branches, with FilecoinCalibration, that omit the contracts argument.
        // For these chains the multicall3 data comes from the EthereumChainInfo default, so code
        // that batches calls through multicall3 must handle that case. Only the default explorer
        // is set, and the etherscan slot keeps its constructor default.
        EthereumChain.FilecoinMainnet -> EthereumChainInfo(
            chainId = 314,
            name = "Filecoin Mainnet",
            network = "filecoin-mainnet",
            nativeCurrency = NativeCurrency("filecoin", "FIL", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://api.node.glif.io/rpc/v1")),
                default = RpcUrl(listOf("https://api.node.glif.io/rpc/v1")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Filfox", "https://filfox.info/en"),
            ),
        )

        // There is no lanvira RPC entry, and testnet is not passed, so the constructor's default
        // applies.
        EthereumChain.OptimismGoerli -> EthereumChainInfo(
            chainId = 420,
            name = "Optimism Goerli",
            network = "optimism-goerli",
            nativeCurrency = NativeCurrency("Goerli Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://goerli.optimism.io")),
                default = RpcUrl(listOf("https://goerli.optimism.io")),
                alchemy = RpcUrl(
                    urls = listOf("https://opt-goerli.g.alchemy.com/v2"),
                    websockets = listOf("wss://opt-goerli.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://optimism-goerli.infura.io/v3"),
                    websockets = listOf("wss://optimism-goerli.infura.io/ws/v3"),
                ),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://goerli-optimism.etherscan.io"),
                etherscan = BlockExplorer("Etherscan", "https://goerli-optimism.etherscan.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 49461
                )
            ),
        )

        // All five RPC slots are filled: public, default, alchemy, infura and lanvira. Public and
        // default share one URL.
        EthereumChain.Arbitrum -> EthereumChainInfo(
            chainId = 42161,
            name = "Arbitrum One",
            network = "arbitrum",
            nativeCurrency = NativeCurrency("Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://arb1.arbitrum.io/rpc")),
                default = RpcUrl(listOf("https://arb1.arbitrum.io/rpc")),
                alchemy = RpcUrl(
                    urls = listOf("https://arb-mainnet.g.alchemy.com/v2"),
                    websockets = listOf("wss://arb-mainnet.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://arbitrum-mainnet.infura.io/v3"),
                    websockets = listOf("wss://arbitrum-mainnet.infura.io/ws/v3"),
                ),
                lanvira = RpcUrl(listOf("https://arbitrum-mainnet.rpc-provider.example")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Arbiscan", "https://arbiscan.io"),
                etherscan = BlockExplorer("Arbiscan", "https://arbiscan.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 7654707
                )
            ),
        )

        // The infura RpcUrl gets a single list, so its websockets keep the RpcUrl default. The
        // same applies to CeloAlfajores. The multicall3 address has the same hex digits as the
        // lowercase form used elsewhere, but in mixed case. LineaMainnet and CeloAlfajores use
        // this casing too, so comparing addresses as raw strings across chains will see them as
        // different.
        EthereumChain.Celo -> EthereumChainInfo(
            chainId = 42220,
            name = "Celo",
            network = "celo",
            nativeCurrency = NativeCurrency("CELO", "CELO", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://forno.celo.org")),
                default = RpcUrl(listOf("https://forno.celo.org")),
                infura = RpcUrl(listOf("https://celo-mainnet.infura.io/v3")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("CeloScan", "https://celoscan.io"),
                etherscan = BlockExplorer("Celo BlockExplorer", "https://BlockExplorer.celo.org/mainnet"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xcA11bde05977b3631167028862bE2a173976CA11",
                    blockCreated = 13112599
                )
            ),
        )

        // The currency name is "CELO" but the symbol is "A-CELO", so code that shows the symbol
        // and code that shows the name will print different text. This branch sets testnet = true.
        // Like Celo, it gives infura an HTTPS list only and uses the mixed-case multicall3
        // address.
        EthereumChain.CeloAlfajores -> EthereumChainInfo(
            chainId = 44787,
            name = "Alfajores",
            network = "celo-alfajores",
            nativeCurrency = NativeCurrency("CELO", "A-CELO", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://alfajores-forno.celo-testnet.org")),
                default = RpcUrl(listOf("https://alfajores-forno.celo-testnet.org")),
                infura = RpcUrl(listOf("https://celo-alfajores.infura.io/v3")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("CeloScan", "https://alfajores.celoscan.io/"),
                etherscan = BlockExplorer("Celo BlockExplorer", "https://BlockExplorer.celo.org/alfajores"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xcA11bde05977b3631167028862bE2a173976CA11",
                    blockCreated = 14569001
                )
            ),
            testnet = true,
        )

        // No testnet argument is passed here, so this chain takes the constructor default, as
        // Goerli and OptimismGoerli do. Public and default share one URL, and only those two RPC
        // slots are set. Both explorer slots point at the same SnowTrace testnet URL.
        EthereumChain.AvalancheFuji -> EthereumChainInfo(
            chainId = 43113,
            name = "Avalanche Fuji",
            network = "avalanche-fuji",
            nativeCurrency = NativeCurrency("Avalanche Fuji", "AVAX", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://api.avax-test.network/ext/bc/C/rpc")),
                default = RpcUrl(listOf("https://api.avax-test.network/ext/bc/C/rpc")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("SnowTrace", "https://testnet.snowtrace.io"),
                etherscan = BlockExplorer("SnowTrace", "https://testnet.snowtrace.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 7096959
                )
            ),
        )

        // Public and default share one URL, and no alchemy, infura or lanvira slot is set.
        EthereumChain.Avalanche -> EthereumChainInfo(
            chainId = 43114,
            name = "Avalanche",
            network = "avalanche",
            nativeCurrency = NativeCurrency("Avalanche", "AVAX", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://api.avax.network/ext/bc/C/rpc")),
                default = RpcUrl(listOf("https://api.avax.network/ext/bc/C/rpc")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("SnowTrace", "https://snowtrace.io"),
                etherscan = BlockExplorer("SnowTrace", "https://snowtrace.io"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 11907934
                )
            ),
        )

        EthereumChain.LineaTestnet -> EthereumChainInfo(
            chainId = 59140,
            name = "Linea Goerli Testnet",
            network = "linea-testnet",
            nativeCurrency = NativeCurrency("Linea Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(
                    listOf("https://rpc.goerli.linea.build"),
                    listOf("wss://rpc.goerli.linea.build"),
                ),
                default = RpcUrl(
                    listOf("https://rpc.goerli.linea.build"),
                    listOf("wss://rpc.goerli.linea.build"),
                ),
                infura = RpcUrl(
                    listOf("https://linea-goerli.infura.io/v3"),
                    listOf("wss://linea-goerli.infura.io/ws/v3"),
                ),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://goerli.lineascan.build"),
                etherscan = BlockExplorer("Etherscan", "https://goerli.lineascan.build"),
                blockscout = BlockExplorer("Blockscout", "https://BlockExplorer.goerli.linea.build"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 498623
                )
            ),
            testnet = true,
        )

        // This is the only branch that passes testnet = false explicitly, so its value does not
        // depend on the constructor default. Its multicall3 entry uses the mixed-case address with
        // blockCreated 42. Like LineaTestnet, it fills the blockscout explorer slot and websocket
        // lists for public, default and infura.
        EthereumChain.LineaMainnet -> EthereumChainInfo(
            chainId = 59144,
            name = "Linea Mainnet",
            network = "linea-mainnet",
            nativeCurrency = NativeCurrency("Linea Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(
                    listOf("https://rpc.linea.build"),
                    listOf("wss://rpc.linea.build"),
                ),
                default = RpcUrl(
                    listOf("https://rpc.linea.build"),
                    listOf("wss://rpc.linea.build"),
                ),
                infura = RpcUrl(
                    listOf("https://linea-mainnet.infura.io/v3"),
                    listOf("wss://linea-mainnet.infura.io/ws/v3"),
                ),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Etherscan", "https://lineascan.build"),
                etherscan = BlockExplorer("Etherscan", "https://lineascan.build"),
                blockscout = BlockExplorer("Blockscout", "https://BlockExplorer.linea.build"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xcA11bde05977b3631167028862bE2a173976CA11",
                    blockCreated = 42,
                )
            ),
            testnet = false,
        )

        // The network key is "maticmum" and currency name and symbol are "MATIC", the same as
        // Polygon. Code should tell the two apart by chainId 80001 or the testnet flag, which is
        // true here. The alchemy and infura slots are filled, but the lanvira slot is not.
        EthereumChain.PolygonMumbai -> EthereumChainInfo(
            chainId = 80001,
            name = "Polygon Mumbai",
            network = "maticmum",
            nativeCurrency = NativeCurrency("MATIC", "MATIC", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://matic-mumbai.chainstacklabs.com")),
                default = RpcUrl(listOf("https://matic-mumbai.chainstacklabs.com")),
                alchemy = RpcUrl(
                    urls = listOf("https://polygon-mumbai.g.alchemy.com/v2"),
                    websockets = listOf("wss://polygon-mumbai.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://polygon-mumbai.infura.io/v3"),
                    websockets = listOf("wss://polygon-mumbai.infura.io/ws/v3"),
                ),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("PolygonScan", "https://mumbai.polygonscan.com"),
                etherscan = BlockExplorer("PolygonScan", "https://mumbai.polygonscan.com"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 25770160
                )
            ),
            testnet = true,
        )

        // Like FilecoinMainnet, this branch passes no contracts argument, so multicall3 data comes
        // from the default. Unlike FilecoinMainnet, it sets the etherscan explorer slot, to the
        // same Filscan URL as default. It uses the "tFIL" symbol and does not pass testnet, so
        // that flag comes from the constructor default.
        EthereumChain.FilecoinCalibration -> EthereumChainInfo(
            chainId = 314159,
            name = "Filecoin Calibration",
            network = "filecoin-calibration",
            nativeCurrency = NativeCurrency("testnet filecoin", "tFIL", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://api.calibration.node.glif.io/rpc/v1")),
                default = RpcUrl(listOf("https://api.calibration.node.glif.io/rpc/v1")),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Filscan", "https://calibration.filscan.io"),
                etherscan = BlockExplorer("Filscan", "https://calibration.filscan.io"),
            ),
        )

        EthereumChain.ArbitrumGoerli -> EthereumChainInfo(
            chainId = 421613,
            name = "Arbitrum Goerli",
            network = "arbitrum-goerli",
            nativeCurrency = NativeCurrency("Arbitrum Goerli Ether", "ETH", 18),
            rpcUrls = RpcUrls(
                public = RpcUrl(listOf("https://goerli-rollup.arbitrum.io/rpc")),
                default = RpcUrl(listOf("https://goerli-rollup.arbitrum.io/rpc")),
                alchemy = RpcUrl(
                    urls = listOf("https://arb-goerli.g.alchemy.com/v2"),
                    websockets = listOf("wss://arb-goerli.g.alchemy.com/v2"),
                ),
                infura = RpcUrl(
                    urls = listOf("https://arbitrum-goerli.infura.io/v3"),
                    websockets = listOf("wss://arbitrum-goerli.infura.io/ws/v3"),
                ),
            ),
            blockExplorers = BlockExplorers(
                default = BlockExplorer("Arbiscan", "https://goerli.arbiscan.io/"),
                etherscan = BlockExplorer("Arbiscan", "https://goerli.arbiscan.io/"),
            ),
            contracts = Contracts(
                multicall3 = Multicall3(
                    address = "0xca11bde05977b3631167028862be2a173976ca11",
                    blockCreated = 88114
                )
            ),
            testnet = true,
        )
    }
}
