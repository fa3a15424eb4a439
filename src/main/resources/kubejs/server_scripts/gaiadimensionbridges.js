// Bundled in the gaiadimensionbridges jar and copied into the game folder's kubejs/ when the mod loads.
console.info('gaiadimensionbridges: server script loaded')
