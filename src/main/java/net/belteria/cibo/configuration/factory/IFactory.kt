package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration

/**
 * Makes the configuration of the organizations and clients it supports.
 */
interface IFactory {
    fun isSupporting(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean

    fun create(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration
}
