/*
 * Rebuilds a section list from storage alone, with no request: one use case supplies each
 * requested section's content and the other its ids.
 */
package unified.vpn.sdk

/**
 * A section whose stored content is empty is left out; one with content but no stored meta gets an
 * empty id list.
 */
internal class StoredSectionsReaderUseCase(
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase
) {

    /**
     * The requested sections that have stored data, each with its stored ids as meta.
     */
    suspend fun read(sectionDescriptors: List<SectionDescriptor>): SectionListImpl =
        SectionListImpl(
            storedSectionsDataUseCase.load(sectionDescriptors)
                .filterValues { it.isNotEmpty() }
                .mapValues { (section, content) ->
                    SectionData(
                        sectionName = section,
                        content = content,
                        meta = SectionMeta(storedSectionsMetaUseCase.load(section)?.ids.orEmpty())
                    )
                }
        )
}
